/*
 * Spring Data JPA repository for UserCredential rows keyed by Long, offering only the inherited
 * create, read, update and delete methods.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.UserCredential;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserCredentialRepository extends JpaRepository<UserCredential, Long> {
}
