/*
 * Holds fixed lists: the browser origins allowed for CORS, and Ant-style path patterns split into
 * paths open to anyone and paths that need authentication.
 */
package com.calnonix.aaaservice.constants;

public final class Constants {
    private Constants() {
    }

    public static final String[] ALLOWED_ORIGINS = {"http://localhost:3000"};

    // "/error" stays public so that Spring Boot's error page is not itself refused
    public static final String[] PUBLIC_ENDPOINTS = {"/auth/**", "/error"};

    public static final String[] AUTH_ENDPOINTS = {"/accounts/**", "/users/**"};
}
