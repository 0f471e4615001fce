/*
 * StoreUser repository keyed by Long that lists an organisation's store users and finds one by
 * organisation and mobile number, returning null when absent.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.StoreUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StoreUserRepository extends JpaRepository<StoreUser, Long> {
    List<StoreUser> findByOrgId(Integer orgId);
    StoreUser findByOrgIdAndMobileNumber(Integer orgId, String mobileNumber);
}
