/*
 * Maps the current Spring Security authentication to a stored Account, keyed by the email
 * attribute of the Google OAuth2 user.
 */
package com.talvino.media_archive.service;

import com.talvino.media_archive.model.Account;
import com.talvino.media_archive.repository.AccountRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

@Service
public class AuthService {

    @Autowired
    private AccountRepository accountRepository;

    /**
     * @return the account of the signed-in Google user, created on the first sign-in, or null when nobody is signed in
     */
    public Account getLoggedInAccount() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Null authentication, an anonymous one or any other kind that is not OAuth2 gives null,
        // since instanceof is false for all of them.
        if (!(authentication instanceof OAuth2AuthenticationToken)) {
            return null;
        }
        OAuth2User user = ((OAuth2AuthenticationToken) authentication).getPrincipal();
        String emailAddress = user.getAttribute("email");
        // Creates and saves an account only when none has this email, so repeated sign-ins reuse
        // one record. The name is taken at that first sign-in and is not refreshed later.
        return accountRepository.findByEmailAddress(emailAddress).orElseGet(() -> {
            Account account = new Account();
            account.setEmailAddress(emailAddress);
            account.setName(user.getAttribute("name"));
            return accountRepository.save(account);
        });
    }
}
