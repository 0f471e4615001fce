/*
 * Stores one sign-in identifier of a user, an email or a mobile value, together with whether it
 * has been verified. A JWT subject accepted by JwtFilter is such a value.
 */
package com.calnonix.aaaservice.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class UserCredential {
    /**
     * Persisted by constant name through EnumType.STRING, so renaming a constant makes existing
     * rows unreadable.
     */
    public enum CredentialType { email, mobile }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private CredentialType credentialType;

    private String credentialValue;

    @ManyToOne
    private User user;

    private Boolean isVerified;
}
