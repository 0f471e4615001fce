/*
 * Carries a user's sign-up fields with Lombok accessors. The primitive status defaults to false
 * and is read through isStatus().
 */
package com.calnonix.aaaservice.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserInfo {
    private String name;
    private String email;
    private String phone;
    private String company;
    private String designation;
    private boolean status;
}
