/*
 * Records one admin invitation: the token carried in the emailed link, the invited email and
 * company, the inviting user, a status and a validity window.
 */
package com.calnonix.aaaservice.entities;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class InvitationToken {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String token;

    private String email;

    private String company;

    @ManyToOne
    private User invitedBy;

    /**
     * Free text; a new invitation holds "pending", as AccountsServiceTest checks.
     */
    private String status;

    private LocalDateTime createdAt;

    private LocalDateTime expiresAt;
}
