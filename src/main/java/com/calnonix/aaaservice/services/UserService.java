/*
 * Creates users with their email and mobile credentials and attaches each to an organisation found
 * or created by company name. It also finds users by any credential value and gives Spring
 * Security a UserDetails for them. Store users are created at most once per organisation and
 * mobile number and can be listed per organisation. Every credential lookup goes through the join
 * query and uses the first user returned.
 */
package com.calnonix.aaaservice.services;

import com.calnonix.aaaservice.dto.UserInfo;
import com.calnonix.aaaservice.entities.Organisation;
import com.calnonix.aaaservice.entities.StoreUser;
import com.calnonix.aaaservice.entities.User;
import com.calnonix.aaaservice.entities.UserCredential;
import com.calnonix.aaaservice.repositories.OrganisationRepository;
import com.calnonix.aaaservice.repositories.StoreUserRepository;
import com.calnonix.aaaservice.repositories.UserCredentialRepository;
import com.calnonix.aaaservice.repositories.UserRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class for managing user-related operations.
 * This class provides methods for creating users, retrieving user details,
 * managing store users, and other user-related functionalities.
 */
@Service
public class UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    private final UserRepository userRepository;
    private final UserCredentialRepository userCredentialRepository;
    private final OrganisationRepository organisationRepository;

    /**
     * Only this repository is field-injected, so it is set after the constructor runs and cannot
     * be used inside it.
     */
    @Autowired
    private StoreUserRepository storeUserRepository;

    @Autowired
    public UserService(UserRepository userRepository, UserCredentialRepository userCredentialRepository, OrganisationRepository organisationRepository) {
        this.userRepository = userRepository;
        this.userCredentialRepository = userCredentialRepository;
        this.organisationRepository = organisationRepository;
    }

    /**
     * Creates a new user and its associated credentials.
     * Also ensures the organisation exists or creates a new one.
     *
     * @param user The UserInfo object containing user details.
     * @return The created User object.
     */
    @Transactional
    public User createUser(UserInfo user) {
        // Create and populate the User
        User dbUser = new User();
        dbUser.setFullName(user.getName());
        dbUser.setCompany(user.getCompany());
        dbUser.setDesignation(user.getDesignation());
        // Status starts from the request, but it is forced to true below when this user's
        // organisation is newly created.
        dbUser.setStatus(user.isStatus());

        // Holds up to two credentials; a blank email or phone such as "  " is skipped, so a
        // request with neither creates a user that findByCredentialValue can never return.
        List<UserCredential> userCredentials = new ArrayList<>();

        // Create email credential if provided
        if (user.getEmail() != null && !user.getEmail().trim().isEmpty()) {
            UserCredential userCredential = new UserCredential();
            userCredential.setCredentialType(UserCredential.CredentialType.email);
            userCredential.setCredentialValue(user.getEmail());
            userCredential.setUser(dbUser);
            // Both credential kinds are stored as already verified.
            userCredential.setIsVerified(true);
            userCredentials.add(userCredential);
        }

        // Create mobile credential if provided
        if (user.getPhone() != null && !user.getPhone().trim().isEmpty()) {
            UserCredential userCredential = new UserCredential();
            userCredential.setCredentialType(UserCredential.CredentialType.mobile);
            // The raw, untrimmed value is stored, so a phone sent as " 123 " can only be found
            // again with the spaces.
            userCredential.setCredentialValue(user.getPhone());
            userCredential.setUser(dbUser);
            userCredential.setIsVerified(true);
            userCredentials.add(userCredential);
        }

        // Retrieve or create a new organisation
        Optional<Organisation> existingOrganisation = organisationRepository.findByNameIgnoreCase(user.getCompany());
        // The match ignores case, so company "abc" joins an existing "ABC". A new organisation is
        // saved first and its first user is made active, while users joining an existing one keep
        // the requested status.
        Organisation organisation = existingOrganisation.orElseGet(() -> {
            Organisation newOrganisation = new Organisation();
            newOrganisation.setName(user.getCompany());
            dbUser.setStatus(true);
            return organisationRepository.save(newOrganisation);
        });

        // Associate user with organisation and credentials
        dbUser.setOrganisation(organisation);
        dbUser.setUserCredentials(userCredentials);

        // Save the user
        userRepository.save(dbUser);

        return dbUser;
    }

    /**
     * Retrieves a user by their credential value (email or mobile number).
     *
     * @param credentialValue The email or mobile number of the user.
     * @return The User object if found, null otherwise.
     */
    public User getUserByCredentialValue(String credentialValue) {
        // Use repository's @Query to find user
        return userRepository.findByCredentialValue(credentialValue).stream().findFirst().orElse(null);
    }

    /**
     * Loads user details by username for Spring Security authentication.
     *
     * @param username The username of the user (email or mobile number).
     * @return UserDetails object with user information.
     * @throws UsernameNotFoundException if the user is not found.
     */
    public UserDetails loadUserByUsername(String username) {
        // Any credential works as a username, an email or a phone for example; when several users
        // share it, the first one returned is used.
        User dbUser = getUserByCredentialValue(username);
        // An unknown value throws UsernameNotFoundException. Otherwise the stored User only shows
        // that the user exists, because the details below use the input username and an empty
        // password and take nothing from the entity.
        if (dbUser == null) {
            throw new UsernameNotFoundException("User not found with credential: " + username);
        }
        // Create a UserDetails object with a fixed user role
        return org.springframework.security.core.userdetails.User
                .withUsername(username)
                .password("")
                .authorities("ROLE_USER")
                .build();
    }

    /**
     * Saves a new store user, or returns the existing one with the same organisation and mobile number.
     *
     * @param mobileNumber  The mobile number of the store user.
     * @param storeUserName The name of the store user.
     * @param orgId         The organisation ID associated with the store user.
     * @return The saved or existing StoreUser object.
     */
    @Transactional
    public StoreUser saveOrUpdateStoreUser(String mobileNumber, String storeUserName, Integer orgId) {
        // Only a null or blank mobile number is rejected; orgId is passed on unchecked, and the
        // untrimmed number is what is searched and stored.
        if (mobileNumber == null || mobileNumber.trim().isEmpty()) {
            throw new IllegalArgumentException("Mobile number is required");
        }
        // Find existing user by orgId and mobileNumber
        StoreUser existingUser = storeUserRepository.findByOrgIdAndMobileNumber(orgId, mobileNumber);
        // An existing row is returned unchanged, so a new name is discarded: calling with name "B"
        // after "A" for the same organisation and number keeps "A".
        if (existingUser != null) {
            // Do not update, just log and return existing user
            logger.info("StoreUser with orgId {} and mobileNumber {} already exists. Ignoring save.", orgId, mobileNumber);
            return existingUser;
        }
        // Create and save new user
        StoreUser user = new StoreUser();
        user.setMobileNumber(mobileNumber);
        user.setName(storeUserName);
        user.setOrgId(orgId);
        // The creation time comes from the server clock; the name may be null, since only the
        // mobile number is validated.
        user.setCreatedAt(LocalDateTime.now());
        return storeUserRepository.save(user);
    }

    /**
     * Retrieves all store user credentials (mobile numbers) by organisation ID.
     *
     * @param organisationId The organisation ID to filter store users.
     * @return List of mobile numbers of store users.
     */
    public List<String> getAllStoreUserCredentialsByOrgId(Integer organisationId) {
        List<StoreUser> users = storeUserRepository.findByOrgId(organisationId);
        // Stream.toList gives an unmodifiable list, so callers cannot add to the result; numbers
        // come back in the order the repository returns them.
        return users.stream().map(StoreUser::getMobileNumber).toList();
    }

    /**
     * Retrieves all store users by organisation ID.
     *
     * @param organisationId The organisation ID to filter store users.
     * @return List of StoreUser objects.
     */
    public List<StoreUser> getAllStoreUsersByOrgId(Integer organisationId) {
        return storeUserRepository.findByOrgId(organisationId);
    }

    // Save or update a user
    public void updateUser(User dbUser) {
        // save inserts when dbUser has no id and merges otherwise, so a detached user passed in
        // overwrites the stored row with its field values.
        userRepository.save(dbUser);
    }
}
