/*
 * Stand-in for Flexera's FlexLM client class com.macrovision.flexlm.License (proprietary, not available):
 * only the type that XjobMain casts the checkout result to. No instance of it is ever made here.
 */
package com.macrovision.flexlm;

/**
 * A licence taken from a FlexLM server. The stand-in licence server never grants one.
 */
public final class License {

  private License() {
  }
}
