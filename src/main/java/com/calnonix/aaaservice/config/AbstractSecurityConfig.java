/*
 * Builds the application's single security filter chain from two path-pattern lists that
 * subclasses supply. filterChain turns off CSRF and server-side sessions, lets the public patterns
 * through, requires an authenticated caller for every other request, enables CORS and places the
 * injected JwtFilter ahead of the username-password filter. Because no session is kept,
 * authentication has to be set up again by the filters on every request.
 */
package com.calnonix.aaaservice.config;

import com.calnonix.aaaservice.security.JwtFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public abstract class AbstractSecurityConfig {
    @Autowired
    protected JwtFilter jwtFilter;// Injected JwtFilter to handle JWT authentication.

    /**
     * getClass() returns the runtime subclass, so messages are logged under its name, for example
     * SecurityConfig rather than this abstract class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These patterns are matched first, so a path listed here and also in the auth list stays
     * public, because the first matching rule decides.
     */
    protected abstract String[] getPublicEndpoints();

    protected abstract String[] getAuthEndpoints();
    /**
     * Configures the security filter chain for the application.
     *
     * @param http The HttpSecurity object to configure.
     * @return The configured SecurityFilterChain.
     * @throws Exception If an error occurs during configuration.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        logger.info("Setting up security filter chain");
        // The rule order below is required: anyRequest has to be the last matcher, because Spring
        // rejects matchers added after it.
        http
                // Disable CSRF (Cross-Site Request Forgery) protection for stateless APIs
                .csrf(csrf -> csrf.disable())

                // Configure session management to be stateless (no session will be used)
                .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))

                // Define authorization rules for different endpoints
                .authorizeHttpRequests(auth -> auth
                        // Allow public access to the public endpoints
                        .requestMatchers(getPublicEndpoints()).permitAll()
                        // Require authentication for the auth endpoints
                        .requestMatchers(getAuthEndpoints()).authenticated()
                        // Require authentication for all other endpoints
                        .anyRequest().authenticated()
                )

                // Enable CORS (Cross-Origin Resource Sharing) with the default configuration
                .cors();

        // Add the JwtFilter before the UsernamePasswordAuthenticationFilter in the filter chain
        http.addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter.class);

        // JwtFilter has to be added before build, which fixes the chain; build may be called only
        // once for this HttpSecurity.
        return http.build();
    }
}
