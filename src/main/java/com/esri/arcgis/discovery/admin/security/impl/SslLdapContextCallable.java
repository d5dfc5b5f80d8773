/*
 * Opens an LDAP context, as a Callable task, from the environment table it was given. It does the
 * same work as the plain variant, and that table holds all of its connection settings.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class SslLdapContextCallable implements Callable<LdapContext> {
    final ActiveDirectoryIdentityStore store;
    final Hashtable sslEnv;

    SslLdapContextCallable(ActiveDirectoryIdentityStore s, Hashtable sslEnv) {
        this.store = s;
        this.sslEnv = sslEnv;
    }

    @Override
    public LdapContext call() throws Exception {
        LdapContext lctx = new InitialLdapContext(sslEnv, null);
        return lctx;
    }
}
