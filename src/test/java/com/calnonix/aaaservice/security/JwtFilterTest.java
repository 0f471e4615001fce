/*
 * Sends requests through the full Spring context with MockMvc. It checks that only a token signed
 * with the configured secret, for an existing user, gets past the security chain, and that CORS
 * preflights are answered for the allowed origin alone. Each user gets a random email so the tests
 * can share one database.
 */
package com.calnonix.aaaservice.security;

import static com.calnonix.aaaservice.services.UserServiceTest.userInfo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnonix.aaaservice.services.UserService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class JwtFilterTest {
    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private UserService userService;

    @Value("${jwt.secret}")
    private String secret;

    /**
     * Builds an Authorization header holding an unexpired JWT with only a subject, signed with the
     * given key; jjwt picks the HMAC strength from the key length.
     */
    private static String bearer(String subject, String key) {
        return "Bearer " + Jwts.builder().subject(subject)
                .signWith(Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8))).compact();
    }

    @Test
    void letsThroughOnlyValidTokensOfKnownUsers() throws Exception {
        String email = UUID.randomUUID() + "@a.example";
        userService.createUser(userInfo("Jwt " + email, email, null, true));

        // Without a token, both a protected path and a path in neither list are refused, so
        // unlisted paths need authentication too.
        mockMvc.perform(get("/users/me")).andExpect(status().isForbidden());
        mockMvc.perform(get("/elsewhere")).andExpect(status().isForbidden());
        mockMvc.perform(get("/users/me").header("Authorization", "Bearer not-a-jwt")).andExpect(status().isForbidden());
        // The expected 404 shows that the request got past security; no handler answers /users/me
        // in this context.
        mockMvc.perform(get("/users/me").header("Authorization", bearer(email, secret)))
                .andExpect(status().isNotFound());
        // Same subject, but the signature comes from another key of 32 bytes or more, so
        // verification fails.
        mockMvc.perform(get("/users/me").header("Authorization", bearer(email, "another-key-of-at-least-thirty-two-bytes")))
                .andExpect(status().isForbidden());
        // The signature is valid, but no user holds this credential, so loading the user fails and
        // the request stays anonymous.
        mockMvc.perform(get("/users/me").header("Authorization", bearer("nobody-" + email, secret)))
                .andExpect(status().isForbidden());
        mockMvc.perform(get("/auth/login")).andExpect(status().isNotFound());
    }

    @Test
    void answersPreflightsOfTheAllowedOriginOnly() throws Exception {
        // A preflight from the allowed origin gets 200 with that origin echoed back.
        mockMvc.perform(options("/users/me").header("Origin", "http://localhost:3000")
                        .header("Access-Control-Request-Method", "GET"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:3000"));
        // Spring's CORS processing refuses a preflight from any other origin with 403.
        mockMvc.perform(options("/users/me").header("Origin", "http://evil.example")
                        .header("Access-Control-Request-Method", "GET"))
                .andExpect(status().isForbidden());
    }
}
