/*
 * Loads users by their Long id, by organisation, or through any one of their credentials.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRepository extends JpaRepository<User, Long> {
    /**
     * The join returns a user once for each matching credential row, so the result can hold
     * repeats; callers in the services take only the first element.
     */
    @Query("SELECT u FROM User u JOIN u.userCredentials uc WHERE uc.credentialValue = :credentialValue")
    List<User> findByCredentialValue(@Param("credentialValue") String credentialValue);

    List<User> findAllByOrganisationId(Integer organisationId);
}
