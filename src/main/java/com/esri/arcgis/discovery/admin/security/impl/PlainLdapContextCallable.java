/*
 * Opens an LDAP context from the environment table it was given, as a Callable task, so the
 * connection attempt can run wherever the caller submits it, such as an executor thread.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class PlainLdapContextCallable implements Callable<LdapContext> {
    final ActiveDirectoryIdentityStore store;
    final Hashtable env;

    PlainLdapContextCallable(ActiveDirectoryIdentityStore s, Hashtable env) {
        this.store = s;
        this.env = env;
    }

    @Override
    public LdapContext call() throws Exception {
        LdapContext lctx = new InitialLdapContext(env, null);
        return lctx;
    }
}
