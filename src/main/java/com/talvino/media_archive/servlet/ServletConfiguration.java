package com.talvino.media_archive.servlet;

import com.talvino.media_archive.repository.FileRepository;

import javax.servlet.http.HttpServlet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServletConfiguration {

    @Value("${filesFolder}")
    private String folder;

    @Bean
    public ServletRegistrationBean<HttpServlet> servletRegistrationBean(FileRepository fileRepository) {
        // The folder field is injected before this bean method runs, so the servlet receives the
        // configured path.
        return new ServletRegistrationBean<>(new FileServlet(fileRepository, folder), "/preview/*");
    }
}
