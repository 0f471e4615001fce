/*
 * Exercises AccountsService against the real database through the full Spring context: purchased
 * agents, stores and store users, admin listing and approval, and email invitations. Every test
 * tags its data with a random id or organisation number, so runs and tests do not collide. The
 * invitation test points MSG91EmailUtil at a local HTTP server through a system property and reads
 * the captured request bodies back.
 */
package com.calnonix.aaaservice.services;

import static com.calnonix.aaaservice.services.UserServiceTest.userInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnonix.aaaservice.entities.Agent;
import com.calnonix.aaaservice.entities.InvitationToken;
import com.calnonix.aaaservice.entities.Store;
import com.calnonix.aaaservice.entities.StoreUser;
import com.calnonix.aaaservice.entities.User;
import com.calnonix.aaaservice.entities.UserCredential;
import com.calnonix.aaaservice.repositories.AgentRepository;
import com.calnonix.aaaservice.repositories.UserRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class AccountsServiceTest {
    @Autowired
    private AccountsService accountsService;

    @Autowired
    private UserService userService;

    @Autowired
    private AgentRepository agentRepository;

    @Autowired
    private UserRepository userRepository;

    /**
     * JUnit creates one instance per test method by default, so each test gets its own value for
     * unique emails, codes and company names.
     */
    private final String id = UUID.randomUUID().toString();

    /**
     * Saves and returns the agent so the service can later find it by code.
     */
    private Agent agent(String code) {
        Agent agent = new Agent();
        agent.setCode(code);
        return agentRepository.save(agent);
    }

    @Test
    void addsPurchasedAgentsOnceAndRefusesUnknownUsersAndOrganisations() {
        User user = userService.createUser(userInfo("Agents " + id, id + "@a.example", null, true));
        agent("A-" + id);
        agent("B-" + id);

        // Agent A is bought once through the user's email and again, with B, through the
        // organisation id. The assertions below expect two agents, not three, so a code already
        // purchased is not added twice.
        accountsService.addAgentsToUserOrganisation(id + "@a.example", List.of("A-" + id));
        accountsService.addAgentsToOrganisation(user.getOrganisation().getId(), List.of("A-" + id, "B-" + id));

        // Sorted so the check does not depend on the order in which purchased agents come back.
        assertEquals(List.of("A-" + id, "B-" + id),
                accountsService.getPurchasedAgentsByUser(id + "@a.example").stream().map(Agent::getCode).sorted().toList());
        assertEquals(2, accountsService.getPurchasedAgentsByOrganisation(user.getOrganisation().getId()).size());

        // Builds a user with one credential and no organisation, saved through the cascade from
        // User to UserCredential.
        User orphan = new User();
        UserCredential credential = new UserCredential();
        credential.setCredentialValue("orphan-" + id);
        credential.setUser(orphan);
        orphan.getUserCredentials().add(credential);
        userService.updateUser(orphan);

        // An unknown credential is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> accountsService.getPurchasedAgentsByUser("nobody-" + id));
        // The credential is known but its user has no organisation, so adding agents is refused.
        assertThrows(IllegalArgumentException.class, () -> accountsService.addAgentsToUserOrganisation("orphan-" + id, List.of("A-" + id)));
        // No organisation has id -1, so both the lookup and the update are refused.
        assertThrows(IllegalArgumentException.class, () -> accountsService.getPurchasedAgentsByOrganisation(-1));
        assertThrows(IllegalArgumentException.class, () -> accountsService.addAgentsToOrganisation(-1, List.of("A-" + id)));
    }

    @Test
    void savesAndFindsStoresAndStoreUsers() {
        // nanoTime masked with 0x3fffffff keeps its low 30 bits, giving a non-negative int in
        // 0..1073741823. Such an organisation number is unlikely to meet one used by another run.
        int orgId = (int) (System.nanoTime() & 0x3fffffff);
        Store first = store("S1-" + id, orgId);
        // The returned store carries the generated id that the lookups below compare.
        Store saved = accountsService.saveStore(first);
        accountsService.saveStores(List.of(store("S2-" + id, orgId)));
        StoreUser storeUser = accountsService.saveStoreUser(storeUser("700", orgId));
        accountsService.saveStoreUsers(List.of(storeUser("701", orgId)));
        // Adds the third store and the third store user in one call, which brings both counts
        // below to 3.
        accountsService.saveStoresAndUsers(List.of(store("S3-" + id, orgId)), List.of(storeUser("702", orgId)));

        assertEquals(3, accountsService.getStoresByOrgId(orgId).size());
        assertEquals(saved.getId(), accountsService.getStoreByStoreCode("S1-" + id).getId());
        assertEquals("S1-" + id, accountsService.getStoreById(saved.getId()).getStoreCode());
        assertEquals("700", accountsService.getStoreUserById(storeUser.getId()).getMobileNumber());
        assertEquals(3, accountsService.getStoreUsersByOrgId(orgId).size());
        assertEquals(storeUser.getId(), accountsService.getStoreUserByCredentialAndOrganisationId("700", orgId).getId());
        // A blank credential or a null organisation id is refused with IllegalArgumentException
        // rather than matching nothing.
        assertThrows(IllegalArgumentException.class, () -> accountsService.getStoreUserByCredentialAndOrganisationId(" ", orgId));
        assertThrows(IllegalArgumentException.class, () -> accountsService.getStoreUserByCredentialAndOrganisationId("700", null));
    }

    /**
     * Builds an unsaved store; its id stays null until a save fills it.
     */
    private static Store store(String code, Integer orgId) {
        Store store = new Store();
        store.setStoreCode(code);
        store.setOrgId(orgId);
        return store;
    }

    /**
     * Builds an unsaved store user; its id stays null until a save fills it.
     */
    private static StoreUser storeUser(String mobile, Integer orgId) {
        StoreUser storeUser = new StoreUser();
        storeUser.setMobileNumber(mobile);
        storeUser.setOrgId(orgId);
        return storeUser;
    }

    @Test
    void listsAndApprovesAdmins() {
        // Both users name the same company, so the second joins the founder's organisation. The
        // founder is saved active and the second stays pending, although both ask for false.
        User founder = userService.createUser(userInfo("Admins " + id, id + "@a.example", null, false));
        User pending = userService.createUser(userInfo("Admins " + id, id + "@b.example", null, false));

        assertEquals(2, accountsService.getUsersByOrganisationId(founder.getOrganisation().getId()).size());
        // Approving sets the status and returns true for an existing user, and returns false for
        // an unknown id instead of throwing.
        assertTrue(accountsService.approveAdminById(pending.getId()));
        assertTrue(userRepository.findById(pending.getId()).orElseThrow().getStatus());
        assertFalse(accountsService.approveAdminById(-1L));
        // A blank token finds no invitation and gives null rather than an exception.
        assertNull(accountsService.findInvitationToken(" "));
    }

    @Test
    void invitesAdminsByEmailWithTheirOwnTokens() throws Exception {
        // A CopyOnWriteArrayList, because the server's handler thread adds while the test thread
        // reads.
        List<JsonNode> mails = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        capture.createContext("/", exchange -> {
            mails.add(new ObjectMapper().readTree(exchange.getRequestBody()));
            // A length of -1 means the response has no body, and status 200 makes MSG91EmailUtil
            // log the send as accepted.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        capture.start();
        // Read at each send, so mail goes to the capture server; its context at / accepts any
        // path.
        System.setProperty("msg91.email.url", "http://localhost:" + capture.getAddress().getPort() + "/api/v5/email/send");
        try {
            User inviter = userService.createUser(userInfo("Invites " + id, id + "@a.example", null, true));
            List<String> emails = List.of("x-" + id + "@example.com", "y-" + id + "@example.com");

            // The sends are synchronous, so both mails have been captured when this returns.
            accountsService.inviteAdmins(emails, id + "@a.example");

            assertEquals(2, mails.size());
            for (int i = 0; i < 2; i++) {
                JsonNode recipient = mails.get(i).path("recipients").get(0);
                assertEquals(emails.get(i), recipient.path("to").get(0).path("email").asText());
                String link = recipient.path("variables").path("link").asText();
                // The token is everything after "token=" in the link; 6 is the length of that
                // marker.
                InvitationToken token = accountsService.findInvitationToken(link.substring(link.indexOf("token=") + 6));
                assertEquals(emails.get(i), token.getEmail());
                assertEquals("pending", token.getStatus());
                assertEquals("Invites " + id, token.getCompany());
                assertEquals(inviter.getId(), token.getInvitedBy().getId());
                // withNanos(0) drops any fraction of a second, so the validity window is compared
                // to seven days exactly.
                assertEquals(Duration.ofDays(7), Duration.between(token.getCreatedAt(), token.getExpiresAt()).withNanos(0));
            }
            // An inviter email that matches no user is refused.
            assertThrows(IllegalArgumentException.class, () -> accountsService.inviteAdmins(emails, "nobody-" + id));
        } finally {
            // Cleared in finally so later tests use the configured URL again; the server is
            // stopped with no delay.
            System.clearProperty("msg91.email.url");
            capture.stop(0);
        }
    }
}
