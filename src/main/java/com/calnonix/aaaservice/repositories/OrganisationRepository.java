/*
 * Persists organisations keyed by Integer; findByNameIgnoreCase ignores letter case, so the names
 * "ab" and "AB" resolve to the same organisation.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.Organisation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganisationRepository extends JpaRepository<Organisation, Integer> {
    Optional<Organisation> findByNameIgnoreCase(String companyName);
}
