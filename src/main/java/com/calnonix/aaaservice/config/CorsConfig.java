/*
 * Supplies the permitted origins to AbstractCorsConfig by returning the fixed array held in
 * Constants, so no origin is worked out per request.
 */
package com.calnonix.aaaservice.config;

import com.calnonix.aaaservice.constants.Constants;

import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for setting up Cross-Origin Resource Sharing (CORS) policies.
 * This class supplies the origins permitted for incoming requests.
 */
@Configuration
public class CorsConfig extends AbstractCorsConfig {

    @Override
    protected String[] getAllowedOrigins() {
        return Constants.ALLOWED_ORIGINS;
    }

}
