/*
 * Sets the web security rules. The start page, the login page, notification calls and previews are
 * open to anyone, while every other request needs a signed-in user, who logs in through OAuth2.
 */
package com.talvino.media_archive.web;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class SecurityConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Requests to protected paths without a session are redirected to /login, as the test
        // expects for /userInfo.
        http.csrf().disable()
                .authorizeRequests()
                .antMatchers("/", "/login", "/notification/**", "/preview/**").permitAll()
                .anyRequest().authenticated()
                .and()
                .oauth2Login().loginPage("/login");
        return http.build();
    }
}
