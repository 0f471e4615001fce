/*
 * Builds a single CORS policy from origins that a subclass supplies and applies it to every path.
 * Because the class is abstract, its bean method takes effect only through a concrete subclass
 * that Spring registers as a configuration.
 */
package com.calnonix.aaaservice.config;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

public abstract class AbstractCorsConfig {

    protected abstract String[] getAllowedOrigins();

    /**
     * Builds the CORS policy from the allowed origins, for all paths.
     * The bean name is the one that {@code .cors()} in the security chain looks up.
     *
     * @return The CORS configuration source.
     */
    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOrigins(Arrays.asList(getAllowedOrigins()));
        configuration.setAllowedMethods(List.of("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));
        // setAllowCredentials is never called, so responses carry no
        // Access-Control-Allow-Credentials header.
        configuration.setAllowedHeaders(List.of("*"));

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }
}
