/*
 * Spring Data JPA repository for Agent keyed by Integer; findByCodeIn loads all agents whose code
 * is in the list, in one query.
 */
package com.calnonix.aaaservice.repositories;

import com.calnonix.aaaservice.entities.Agent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentRepository extends JpaRepository<Agent, Integer> {
    List<Agent> findByCodeIn(List<String> codes);
}
