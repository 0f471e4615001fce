/*
 * Store repository keyed by Long that lists an organisation's stores and fetches one store by
 * code, returning null when none matches.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.Store;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StoreRepository extends JpaRepository<Store, Long> {
    List<Store> findByOrgId(Integer orgId);
    Store findByStoreCode(String storeCode);
}
