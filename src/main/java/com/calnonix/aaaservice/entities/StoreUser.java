/*
 * Persists a store-side person by mobile number and name under a plain integer organisation id.
 * UserServiceTest expects one row per organisation and mobile number.
 */
package com.calnonix.aaaservice.entities;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class StoreUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String mobileNumber;

    private String name;

    private Integer orgId;

    private LocalDateTime createdAt;
}
