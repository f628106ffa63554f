/*
 * Browser-facing redirects. The root sends a logged-in user to the client app's main page and
 * anyone else to its login page, while /login starts the Spring Security OAuth2 flow for the
 * google registration. Both targets are built from configured domain properties.
 */
package com.talvino.media_archive.web;

import com.talvino.media_archive.model.Account;
import com.talvino.media_archive.service.AuthService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Controller for redirecting requests to the main menu, the login page or the google authorization
 */
@Controller
@RequestMapping("/")
public class RedirectController {

    @Value("${server.serverDomain}")
    private String serverDomain;
    @Value("${server.clientDomain}")
    private String clientDomain;
    @Autowired
    private AuthService authService;

    @GetMapping
    public RedirectView main(HttpServletRequest request, HttpServletResponse response) {
        Account account = authService.getLoggedInAccount();
        // A null account means no user is logged in.
        if (account == null) {
            return new RedirectView(clientDomain + "/mediaarchive_login");
        }
        // Each request cookie is added unchanged to the redirect response.
        for (Cookie cookie : request.getCookies()) {
            response.addCookie(cookie);
        }
        return new RedirectView(clientDomain + "/mediaarchive");
    }

    @GetMapping("/login")
    public RedirectView login() {
        // /oauth2/authorization/{registrationId} is Spring Security's default login entry point,
        // so this relies on a client registration named google.
        return new RedirectView(serverDomain + "/oauth2/authorization/google");
    }
}
