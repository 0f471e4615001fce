/*
 * Carries out account tasks for organisations, their users and their stores: granting agents,
 * reading purchased agents, saving stores and store users, creating admin invitations and
 * approving users. Methods that take a user name resolve it through
 * UserRepository.findByCredentialValue, take the first user found, and pass that user's
 * organisation id to the id-based method. Data passes straight through to the Spring Data
 * repositories, and the service keeps no state of its own besides them.
 */
package com.calnonix.aaaservice.services;

import com.calnonix.aaaservice.entities.Agent;
import com.calnonix.aaaservice.entities.InvitationToken;
import com.calnonix.aaaservice.entities.Organisation;
import com.calnonix.aaaservice.entities.Store;
import com.calnonix.aaaservice.entities.StoreUser;
import com.calnonix.aaaservice.entities.User;
import com.calnonix.aaaservice.repositories.AgentRepository;
import com.calnonix.aaaservice.repositories.InvitationTokenRepository;
import com.calnonix.aaaservice.repositories.OrganisationRepository;
import com.calnonix.aaaservice.repositories.StoreRepository;
import com.calnonix.aaaservice.repositories.StoreUserRepository;
import com.calnonix.aaaservice.repositories.UserRepository;
import com.calnonix.aaaservice.util.MSG91EmailUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountsService {

    @Autowired
    private OrganisationRepository organisationRepository;

    @Autowired
    private AgentRepository agentRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private StoreUserRepository storeUserRepository;

    @Autowired
    private StoreRepository storeRepository;

    @Autowired
    private InvitationTokenRepository invitationTokenRepository;

    /**
     * Adds a list of agents to an organisation by their codes.
     * Drops the agent codes the organisation has already purchased,
     * and adds the remaining agents to the organisation's purchased agents list.
     * Throws an exception if the organisation is not found.
     */
    @Transactional
    public void addAgentsToOrganisation(Integer organisationId, List<String> agentCodes) {
        // Ensure agentCodes is mutable
        List<String> mutableAgentCodes = new ArrayList<>(agentCodes);
        // The organisation is loaded inside this transaction, so its purchased-agent collection is
        // read and extended on the same entity; an unknown id throws IllegalArgumentException
        // before anything changes.
        Organisation organisation = organisationRepository.findById(organisationId)
                .orElseThrow(() -> new IllegalArgumentException("Organisation not found"));
        // Remove all agent codes that are already purchased
        mutableAgentCodes.removeIf(code -> organisation.getPurchasedAgents().stream().anyMatch(agent -> agent.getCode().equals(code)));
        // If the organisation already owns agents A and B and the call asks for B and C, only C is
        // left here; if nothing is left, no query or save runs. A null agentCodes fails earlier,
        // in the ArrayList constructor.
        if (!mutableAgentCodes.isEmpty()) {
            // Codes with no Agent row are dropped without error, because the IN query returns only
            // existing agents; a code repeated in the request still yields its agent once.
            List<Agent> agents = agentRepository.findByCodeIn(mutableAgentCodes);
            organisation.getPurchasedAgents().addAll(agents);
            // The save runs inside the method's transaction, so a failure here rolls back the
            // whole addition.
            organisationRepository.save(organisation);
        }
    }

    /**
     * Retrieves the list of purchased agents for a given organisation.
     * Throws an exception if the organisation is not found.
     * Returns the list of purchased agents associated with the organisation.
     */
    public List<Agent> getPurchasedAgentsByOrganisation(Integer organisationId) {
        Organisation organisation = organisationRepository.findById(organisationId)
                .orElseThrow(() -> new IllegalArgumentException("Organisation not found"));
        return organisation.getPurchasedAgents();
    }

    /**
     * Adds a list of agents to the organisation associated with a user, by userName.
     * Finds the user and their organisation, then delegates to addAgentsToOrganisation.
     */
    @Transactional
    public void addAgentsToUserOrganisation(String userName, List<String> agentCodes) {
        // Find the first user with the given credential value
        User dbUser = userRepository.findByCredentialValue(userName).stream().findFirst().orElse(null);
        // Several users can share one credential value through the join query; only the first row
        // returned is used, so the result follows the query's row order.
        if (dbUser == null) {
            throw new IllegalArgumentException("User not found");
        }

        // Checked separately from the missing-user case, so callers can tell the two failures
        // apart by the exception message.
        if (dbUser.getOrganisation() == null) {
            throw new IllegalArgumentException("User does not belong to any organisation");
        }

        Integer orgId = dbUser.getOrganisation().getId();
        // This is a call on this, so it joins the current transaction instead of starting its own;
        // an organisation that cannot be found surfaces as the exception thrown there.
        addAgentsToOrganisation(orgId, agentCodes);
    }

    /**
     * Retrieves the list of purchased agents for the organisation associated with a user, by userName.
     * Finds the user and their organisation, then fetches the purchased agents.
     */
    public List<Agent> getPurchasedAgentsByUser(String userName) {
        // Find the first user with the given credential value
        User dbUser = userRepository.findByCredentialValue(userName).stream().findFirst().orElse(null);
        // The user is resolved the same way as in addAgentsToUserOrganisation, and an unknown name
        // or a user without an organisation throws IllegalArgumentException.
        if (dbUser == null) {
            throw new IllegalArgumentException("User not found");
        }

        if (dbUser.getOrganisation() == null) {
            throw new IllegalArgumentException("User does not belong to any organisation");
        }

        Integer orgId = dbUser.getOrganisation().getId();
        return getPurchasedAgentsByOrganisation(orgId);
    }

    /**
     * Retrieves the list of store users by organisation ID.
     * Calls the repository to find all store users with the given organisation ID.
     */
    public List<StoreUser> getStoreUsersByOrgId(Integer orgId) {
        return storeUserRepository.findByOrgId(orgId);
    }

    public List<Store> getStoresByOrgId(Integer orgId) {
        return storeRepository.findByOrgId(orgId);
    }

    public Store saveStore(Store store) {
        return storeRepository.save(store);
    }

    public StoreUser saveStoreUser(StoreUser storeUser) {
        return storeUserRepository.save(storeUser);
    }

    /**
     * Returns null when no store has this code.
     */
    public Store getStoreByStoreCode(String storeCode) {
        return storeRepository.findByStoreCode(storeCode);
    }

    public Store getStoreById(Long id) {
        // A missing id gives null instead of an exception, unlike the organisation lookups above.
        return storeRepository.findById(id).orElse(null);
    }

    public StoreUser getStoreUserById(Long id) {
        return storeUserRepository.findById(id).orElse(null);
    }

    public StoreUser getStoreUserByCredentialAndOrganisationId(String userCredential, Integer orgId) {
        // The trim is used only for the blank check, and the untrimmed value is what gets
        // searched, so " 123 " does not match a stored "123".
        if (userCredential == null || userCredential.trim().isEmpty()) {
            throw new IllegalArgumentException("User credential is required");
        }
        if (orgId == null) {
            throw new IllegalArgumentException("Organisation ID is required");
        }
        // The credential is compared with the mobile number column, so an email credential finds
        // nothing and yields null.
        return storeUserRepository.findByOrgIdAndMobileNumber(orgId, userCredential);
    }

    public void saveStores(List<Store> stores) {
        storeRepository.saveAll(stores);
    }

    // Saves store users in bulk
    public void saveStoreUsers(List<StoreUser> storeUsers) {
        storeUserRepository.saveAll(storeUsers);
    }

    // Saves both the stores and the store users
    public void saveStoresAndUsers(List<Store> stores, List<StoreUser> storeUsers) {
        // Each saveAll runs in its own repository transaction, so if saving the users fails, the
        // stores are already committed.
        storeRepository.saveAll(stores);
        storeUserRepository.saveAll(storeUsers);
    }

    /**
     * Creates one pending invitation per email, valid for seven days, and mails each invitee a
     * link that carries the token. The inviter must exist; an inviter without an organisation gets
     * a fixed default company name.
     */
    public void inviteAdmins(List<String> emails, String userName) {
        // Find the inviting user
        User inviter = userRepository.findByCredentialValue(userName).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Inviter user not found"));

        String organisationName = inviter.getOrganisation() != null ? inviter.getOrganisation().getName() : "Northwind";

        for (String email : emails) {
            // Create and save invitation token
            InvitationToken token = new InvitationToken();
            // A random UUID string makes each token distinct, so findInvitationToken can later
            // find exactly this invitation.
            token.setToken(UUID.randomUUID().toString());
            token.setEmail(email);
            token.setCompany(organisationName);
            token.setInvitedBy(inviter);
            token.setStatus("pending");
            token.setCreatedAt(LocalDateTime.now());
            // The current time is read twice, so expiresAt trails createdAt by slightly more than
            // seven days; a token created at 10:00 on day 1 expires just after 10:00 on day 8.
            token.setExpiresAt(LocalDateTime.now().plusDays(7));
            // The token is saved before the email is sent, and this method has no transaction, so
            // tokens for earlier emails stay stored if a later save or send fails.
            invitationTokenRepository.save(token);

            // Send invitation email using MSG91 utility
            MSG91EmailUtil.sendAdminInvitationEmail(email, organisationName, "https://northwind.example?token=" + token.getToken());
        }
    }

    public InvitationToken findInvitationToken(String token) {
        // A null or blank token returns null without a query, the same result as an unknown token.
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        return invitationTokenRepository.findByToken(token).orElse(null);
    }

    public List<User> getUsersByOrganisationId(Integer orgId) {
        return userRepository.findAllByOrganisationId(orgId);
    }

    /**
     * Sets status to true and reports whether the id existed; an already active user is saved
     * again and still returns true.
     */
    public boolean approveAdminById(Long adminId) {
        Optional<User> userOpt = userRepository.findById(adminId);
        if (userOpt.isPresent()) {
            User user = userOpt.get();
            user.setStatus(true);
            userRepository.save(user);
            return true;
        }
        return false;
    }
}
