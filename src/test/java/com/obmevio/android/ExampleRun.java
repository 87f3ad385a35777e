package com.obmevio.android;

import org.junit.Test;

/**
 * The README's example: the example game logs in with the demo account against a stand-in server
 * that is already running, at the address given as -Dobmevio.api.url, and prints the response.
 */
public class ExampleRun extends SdkTestCase {

  @Override
  public void startServer() {
  }

  @Override
  public void stopServer() {
  }

  @Test
  public void logInWithTheDemoAccount() {
    startGame();
    loginWithEmail();
    System.out.println("Login response: " + game.loginResponse.getData());
  }
}
