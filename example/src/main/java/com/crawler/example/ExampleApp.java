/*
 * Boots an embedded Tomcat bound to the loopback address with two contexts. /files serves the file
 * server folder through Tomcat's DefaultServlet. The root context hands every path to a Spring MVC
 * DispatcherServlet built from this class and UploadController. This class also supplies the
 * multipart resolver and puts a JSON writer at the head of the message converters, so net.sf.json
 * results are written out as text. main then blocks until Tomcat is told to shut down.
 */
package com.crawler.example;

import com.crawler.res.common.ResConstant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sf.json.JSON;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Starts the upload controller as an app does: a Spring MVC DispatcherServlet on an embedded Tomcat
 * at http://127.0.0.1:PORT (8080 unless given), with the file server folder served at /files.
 */
@Configuration
@EnableWebMvc
public class ExampleApp implements WebMvcConfigurer {

	public static void main(String[] args) throws Exception {
		// The first argument, if any, is the port, so "9090" gives 9090; a non-numeric argument
		// makes parseInt throw before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Creates the temp folder and any missing parents; the result is ignored, so an existing
		// folder is fine.
		new File(ResConstant.FILE_SERVER_FULL_TEMP_PATH).mkdirs();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("example/target/tomcat").getAbsolutePath());
		Connector connector = new Connector();
		connector.setProperty("address", "127.0.0.1");
		connector.setPort(port);
		tomcat.setConnector(connector);

		// Maps /files/x to the file x under the file server folder.
		Context files = tomcat.addContext("/files", new File(ResConstant.FILE_SERVER_PATH).getAbsolutePath());
		Tomcat.addServlet(files, "files", new DefaultServlet());
		files.addServletMappingDecoded("/", "files");

		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(ExampleApp.class, UploadController.class);
		Context app = tomcat.addContext("", null);
		// setLoadOnStartup(1) makes Tomcat create the dispatcher, and with it the Spring context,
		// at start rather than on the first request.
		Tomcat.addServlet(app, "dispatcher", new DispatcherServlet(spring)).setLoadOnStartup(1);
		app.addServletMappingDecoded("/", "dispatcher");

		tomcat.start();
		System.out.println("Upload example on http://127.0.0.1:" + port + "/upload");
		// Holds the main thread until the server receives its shutdown command.
		tomcat.getServer().await();
	}

	/**
	 * Spring looks up the multipart resolver by the bean name multipartResolver, taken from this
	 * method's name; without it multipart requests are not parsed into MultipartFile arguments.
	 */
	@Bean
	public CommonsMultipartResolver multipartResolver() {
		return new CommonsMultipartResolver();
	}

	/** Answers each route's JSONObject or JSONArray as JSON. */
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Index 0 puts this converter ahead of the defaults, so it is asked first about any JSON
		// return value.
		converters.add(0, new AbstractHttpMessageConverter<JSON>(MediaType.APPLICATION_JSON) {
			@Override
			protected boolean supports(Class<?> clazz) {
				return JSON.class.isAssignableFrom(clazz);
			}

			@Override
			protected JSON readInternal(Class<? extends JSON> clazz, HttpInputMessage input) {
				// Request bodies are never read as JSON; a route taking a JSON body would fail
				// here.
				throw new UnsupportedOperationException("JSON is only written");
			}

			@Override
			protected void writeInternal(JSON json, HttpOutputMessage output) throws IOException {
				// The JSON text is encoded as UTF-8 whatever the request asked for.
				output.getBody().write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}
}
