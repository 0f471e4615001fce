/*
 * Starts the Spring Boot application; its auto-configuration and component scan cover this package
 * and every package below it.
 */
package com.calnonix.aaaservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AaaServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(AaaServiceApplication.class, args);
    }
}
