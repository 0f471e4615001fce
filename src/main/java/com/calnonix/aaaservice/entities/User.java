/*
 * Persists an account holder who belongs to one organisation and signs in with one or more
 * credentials, stored as UserCredential rows.
 */
package com.calnonix.aaaservice.entities;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "users") // "user" is reserved in PostgreSQL
@Getter
@Setter
public class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String fullName;

    private String company;

    private String designation;

    /**
     * Boxed, so a row can hold null. The founder of a new organisation is saved active, as
     * UserServiceTest checks.
     */
    private Boolean status;

    @ManyToOne
    private Organisation organisation;

    /**
     * UserCredential.user owns the foreign key, so each credential must have its user set. Saving
     * a user cascades to its credentials.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
    private List<UserCredential> userCredentials = new ArrayList<>();
}
