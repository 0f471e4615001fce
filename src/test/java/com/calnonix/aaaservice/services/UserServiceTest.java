/*
 * Checks UserService against a real database. It covers creating users with email and mobile
 * credentials, putting users of one company in one organisation, finding users by any credential,
 * and saving store users once per organisation and mobile number. userInfo is public and static so
 * the other test classes build sign-up data the same way.
 */
package com.calnonix.aaaservice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnonix.aaaservice.dto.UserInfo;
import com.calnonix.aaaservice.entities.StoreUser;
import com.calnonix.aaaservice.entities.User;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@SpringBootTest
public class UserServiceTest {
    @Autowired
    private UserService userService;

    /**
     * Name and designation are fixed; callers vary the company, the email, the phone (which may be
     * null) and the requested status.
     */
    public static UserInfo userInfo(String company, String email, String phone, boolean status) {
        UserInfo info = new UserInfo();
        info.setName("Ada");
        info.setCompany(company);
        info.setDesignation("Admin");
        info.setEmail(email);
        info.setPhone(phone);
        info.setStatus(status);
        return info;
    }

    @Test
    void createsUsersWithCredentialsAndSharesTheOrganisationOfTheSameCompany() {
        String id = UUID.randomUUID().toString();
        User first = userService.createUser(userInfo("Acme " + id, id + "@a.example", "m1-" + id, false));
        // The company and the id are upper-cased and still reach the first organisation, so
        // company matching ignores case.
        User second = userService.createUser(userInfo("ACME " + id.toUpperCase(), id + "@b.example", null, false));

        assertTrue(first.getStatus(), "the founder of a new organisation is active");
        // A user joining an existing organisation keeps the requested false status.
        assertFalse(second.getStatus());
        assertEquals(first.getOrganisation().getId(), second.getOrganisation().getId());
        assertEquals(first.getId(), userService.getUserByCredentialValue(id + "@a.example").getId());
        assertEquals(first.getId(), userService.getUserByCredentialValue("m1-" + id).getId());
        // The returned UserDetails reports the credential value it was looked up by as its
        // username.
        assertEquals(id + "@b.example", userService.loadUserByUsername(id + "@b.example").getUsername());
        assertThrows(UsernameNotFoundException.class, () -> userService.loadUserByUsername("nobody-" + id));

        // updateUser saves a changed user that was loaded earlier, and a fresh lookup sees the
        // change.
        second.setDesignation("Owner");
        userService.updateUser(second);
        assertEquals("Owner", userService.getUserByCredentialValue(id + "@b.example").getDesignation());
    }

    @Test
    void savesEachStoreUserOncePerOrganisationAndMobile() {
        // Same 30-bit clock-derived organisation number as in AccountsServiceTest, keeping runs
        // apart.
        int orgId = (int) (System.nanoTime() & 0x3fffffff);
        StoreUser saved = userService.saveOrUpdateStoreUser("900", "Bo", orgId);
        // The same organisation and mobile return the existing row, and the new name is not
        // applied, so "Bo" stays.
        StoreUser again = userService.saveOrUpdateStoreUser("900", "Other name", orgId);
        userService.saveOrUpdateStoreUser("901", "Cy", orgId);

        assertEquals(saved.getId(), again.getId());
        assertEquals("Bo", again.getName());
        // Only mobile numbers come back, in no promised order, hence the sort.
        assertEquals(List.of("900", "901"), userService.getAllStoreUserCredentialsByOrgId(orgId).stream().sorted().toList());
        assertEquals(2, userService.getAllStoreUsersByOrgId(orgId).size());
        // A blank mobile is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> userService.saveOrUpdateStoreUser(" ", "Dee", orgId));
    }
}
