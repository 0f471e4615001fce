/*
 * Stores invitation tokens keyed by Long and finds one by its token string, returning an empty
 * Optional when no row matches.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.InvitationToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InvitationTokenRepository extends JpaRepository<InvitationToken, Long> {
    Optional<InvitationToken> findByToken(String token);
}
