/*
 * Plugs the fixed public and authenticated path lists from Constants into AbstractSecurityConfig,
 * whose inherited filterChain bean builds the chain; Spring finds that bean because this subclass
 * is a configuration class.
 */
package com.calnonix.aaaservice.config;

import com.calnonix.aaaservice.constants.Constants;

import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for setting up security configurations.
 * This class defines the security filter chain for the application and allows for customization
 * of public and authentication-required endpoints.
 */
@Configuration
public class SecurityConfig extends AbstractSecurityConfig {

    @Override
    protected String[] getPublicEndpoints() {
        return Constants.PUBLIC_ENDPOINTS;
    }

    @Override
    protected String[] getAuthEndpoints() {
        return Constants.AUTH_ENDPOINTS;
    }
}
