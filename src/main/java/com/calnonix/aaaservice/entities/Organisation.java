/*
 * Persists an organisation and the agents it has purchased. The agents are held in a many-to-many
 * join table, so one agent can belong to many organisations.
 */
package com.calnonix.aaaservice.entities;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Organisation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Users whose company matches this name, ignoring case, join this organisation, as
     * UserServiceTest shows with "Acme" and "ACME".
     */
    private String name;

    // Loaded with the organisation: AccountsService reads it after the repository call, outside a transaction
    @ManyToMany(fetch = FetchType.EAGER)
    private List<Agent> purchasedAgents = new ArrayList<>();
}
