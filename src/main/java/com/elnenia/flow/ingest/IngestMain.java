/*
 * Starts the ingest web application. It scans command-line arguments for a flag, passes them to
 * Main for setup, and then boots Spring on the port Main reports. Mongo auto-configuration is
 * turned off. The shared health controller is imported because it lies outside the scanned
 * package.
 */
package com.elnenia.flow.ingest;

import com.elnenia.flow.common.web.FlowHealthController;
import com.elnenia.flow.ingest.log.FlowLogInstaller;
import com.elnenia.flow.ingest.main.Main;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * Mongo auto-configuration is excluded, so no Mongo client or repositories are created at startup.
 */
@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration. class })
@ComponentScan(basePackages = "com.elnenia.flow.ingest")
@Import(FlowHealthController.class)
public class IngestMain {
  // Static and mutable. It is set during argument scanning, before Main.init runs, so later code
  // reads the final value.
  public static boolean isHelios = false;
  
  public static void main(String[] args) throws Exception {
    for (String s : args) {
      if (s.equals("-helios")) {
        isHelios = true;
      }
    }
    // Main must receive the command line and be initialised before getWebPort is asked for the
    // port.
    Main.setCommandLine(args);
    Main.init();
    int port = Main.getWebPort();

  	SpringApplication app = new SpringApplication(IngestMain.class);
    app.addListeners(new FlowLogInstaller());
    // Default properties have the lowest precedence in Spring Boot, so any explicitly configured
    // server.port overrides the port from Main.
    app.setDefaultProperties(Collections.singletonMap("server.port", "" + port));
		app.run(args);
  }
}
