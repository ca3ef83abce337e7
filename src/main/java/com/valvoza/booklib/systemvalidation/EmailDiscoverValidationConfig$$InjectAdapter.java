/*
 * Supplies the injection graph with a new EmailDiscoverValidationConfig on each get, built with
 * its no-argument constructor; it has no dependencies to attach or report.
 */
package com.valvoza.booklib.systemvalidation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class EmailDiscoverValidationConfig$$InjectAdapter extends Binding<EmailDiscoverValidationConfig> implements Provider<EmailDiscoverValidationConfig> {

  public EmailDiscoverValidationConfig$$InjectAdapter() {
    super("com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig", "members/com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig", false, EmailDiscoverValidationConfig.class);
  }

  @Override public EmailDiscoverValidationConfig get() {
    EmailDiscoverValidationConfig result = new EmailDiscoverValidationConfig();
    return result;
  }
}
