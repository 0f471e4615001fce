/*
 * Runs once per request and checks the bearer token. It verifies the signature with the configured
 * secret, loads the user named by the subject through UserService, and places an authenticated
 * token in the SecurityContext. On any token or user failure it writes nothing to the response and
 * passes the request on anonymous, so the later security rules decide whether the path is refused.
 */
package com.calnonix.aaaservice.security;

import com.calnonix.aaaservice.services.UserService;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request by its {@code Authorization: Bearer <token>} header.
 * The token is an HS256 JWT signed with the {@code jwt.secret} setting, whose subject is
 * a user's email or mobile credential. A request without a valid token for a known user
 * stays unauthenticated.
 */
@Component
public class JwtFilter extends OncePerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(JwtFilter.class);

    private static final String BEARER_PREFIX = "Bearer ";

    @Autowired
    private UserService userService;

    /**
     * Keys.hmacShaKeyFor needs at least 32 bytes. A shorter secret raises WeakKeyException, a
     * JwtException caught below, so every token would then be refused.
     */
    @Value("${jwt.secret}")
    private String secret;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // An authentication already in the context is kept, so this filter never overrides one set
        // earlier in the chain.
        if (header != null && header.startsWith(BEARER_PREFIX)
                && SecurityContextHolder.getContext().getAuthentication() == null) {
            try {
                // The parser takes the HMAC variant from the token header, checks the signature
                // and rejects an expired token. Errors are thrown as follows: another key gives
                // SignatureException, text such as "not-a-jwt" gives MalformedJwtException, and an
                // empty token gives IllegalArgumentException.
                String username = Jwts.parser()
                        .verifyWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                        .build()
                        .parseSignedClaims(header.substring(BEARER_PREFIX.length()))
                        .getPayload()
                        .getSubject();
                // A subject held by no credential throws UsernameNotFoundException, as
                // UserServiceTest shows.
                UserDetails userDetails = userService.loadUserByUsername(username);
                // The three-argument constructor marks the token authenticated. The credentials
                // stay null because the verified JWT alone establishes identity.
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                        userDetails, null, userDetails.getAuthorities());
                // Adds the remote address and session id of the request to the authentication.
                authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            } catch (JwtException | IllegalArgumentException | UsernameNotFoundException e) {
                // Nothing is written to the response here. A protected path is refused further
                // down the chain, with 403 in JwtFilterTest.
                logger.debug("Request left unauthenticated: {}", e.getMessage());
            }
        }
        // Reached on every path, with or without a token, so public endpoints need none.
        chain.doFilter(request, response);
    }
}
