/*
 * Copies the users and feeds server key stores and the client trust store out of the image into
 * local files, then loads each one. The test fails unless each server store holds a key entry and
 * the trust store holds a certificate entry. Paths and passwords come from Props, and a failed
 * copy is retried with the path moved under /home/sd. Both server stores go to the same local file
 * in turn, so each must be fully checked before the next copy overwrites it. On success, the
 * static fields hold the resolved image paths and the JVM default trust store points at the local
 * copy.
 */
package tests.deployment;

import docker.Docker;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;

import tests.BaseTest;
import tests.TestFailedException;

import utils.Log;
import utils.Props;

/**
 * Checks the server key stores and the client trust store found in the image.
 *
 */
@BaseTest.MandatoryTest
public class TLSKeys extends BaseTest {

	public static String USERS_KEYSTORE_PATH_IMAGE;
	public static String FEEDS_KEYSTORE_PATH_IMAGE;
	public static String TRUSTSTORE_PATH_IMAGE;
	
	@Override
	protected void prepare() throws Exception {
		printf("Checking TLS keys in client truststore\n");
	}

	/**
	 * Tries PKCS12 with the default provider, then PKCS12 from the BC provider, then the
	 * platform's default keystore type. Returns null if all three fail. origname, the path inside
	 * the image, is used only in the log message.
	 */
	protected KeyStore loadKeyStore(String origname, String filename, String pwd) {
		try {
			FileInputStream is = new FileInputStream(filename);
	    	KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(is, pwd.toCharArray());
			return keystore;
		} catch( Exception e1) {
			try {
				// Opens a fresh stream because the failed attempt may already have read part of
				// the previous one.
				FileInputStream is = new FileInputStream( filename);
				KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
				keystore.load(is, pwd.toCharArray());
				return keystore;
			} catch( Exception e) { 
				try {
					FileInputStream is = new FileInputStream( filename);
					KeyStore keystore = KeyStore.getInstance( KeyStore.getDefaultType());
					keystore.load(is, pwd.toCharArray());
					return keystore;					
				} catch(Exception e2) {
					e2.printStackTrace();
					Log.Log.fine("Exception loading keystore " + origname +  " : " + e2.getMessage());
				}

			}
		}
		return null;
	}
	
	@Override
	protected void execute() throws Exception {

		String trustStore = Props.stringValue( PropKeys.CLIENT_TRUSTSTORE.name(), "");
		String trustStorePwd = Props.stringValue( PropKeys.CLIENT_TRUSTSTORE_PWD.name(), "");
		String usersKeyStore = Props.stringValue( PropKeys.USERS_SERVER_KEYSTORE.name(), "");
		String usersKeyStorePwd = Props.stringValue( PropKeys.USERS_SERVER_KEYSTORE_PWD.name(), "");
		String feedsKeyStore = Props.stringValue( PropKeys.FEEDS_SERVER_KEYSTORE.name(), "");
		String feedsKeyStorePwd = Props.stringValue( PropKeys.FEEDS_SERVER_KEYSTORE_PWD.name(), "");
     	
    	// The configured path is tried first. If that copy fails and the path is not already under
    	// /home/sd, it is prefixed and retried once, e.g. keys/u.ks or /keys/u.ks becomes
    	// /home/sd/keys/u.ks.
    	try {
    		Docker.get().copyBinaryFile( image(), usersKeyStore, "./keystore.ks");
    	} catch( Exception e) {
    		if( usersKeyStore.startsWith("/home/sd")) {
    			throw new TestFailedException("Users Server key store not found in image... : " + e.getMessage()); 
    		}
    		else { 
	    		if( usersKeyStore.startsWith("/"))
	    			usersKeyStore = "/home/sd" + usersKeyStore;
	    		else
	    			usersKeyStore = "/home/sd/" + usersKeyStore;
	    		
	    		try {
	    			Docker.get().copyBinaryFile( image(), usersKeyStore, "./keystore.ks");
	    		} catch( Exception e1) {
	    			throw new TestFailedException("Users Server key store not found in image... : " + e1.getMessage());
	    		}	        		
    		}
    	}
    	
    	// Records whichever path the successful copy used, rewritten or not.
    	USERS_KEYSTORE_PATH_IMAGE = usersKeyStore;
 
		// A missing or empty local file both count as no key store.
		if( ! new File("./keystore.ks").exists() || new File("./keystore.ks").length() == 0)
			throw new TestFailedException("Users Server key store not found in image...");
		
		KeyStore ksKs = loadKeyStore( usersKeyStore, "./keystore.ks", usersKeyStorePwd);
		if( ksKs == null)
			throw new TestFailedException("Key store : cannot load or password incorrect...");
		
        // Needs at least one alias that is a key entry; an alias whose check throws counts as not
        // a key.
        if (!Collections.list(ksKs.aliases()).stream().anyMatch(s -> { try { return ksKs.isKeyEntry(s);} catch(KeyStoreException e) {return false; }})) {
    		throw new TestFailedException("Users Key store : no key entry in key store...");
        }  
    	
      	try {
    		// Overwrites ./keystore.ks with the feeds store, so the users checks above must
    		// already be done. The /home/sd retry works as for the users store.
    		Docker.get().copyBinaryFile( image(), feedsKeyStore, "./keystore.ks");
    	} catch( Exception e) {
    		if( feedsKeyStore.startsWith("/home/sd")) {
    			throw new TestFailedException("Feeds" + e.getMessage());
    		}
    		else { 
	    		if( feedsKeyStore.startsWith("/"))
	    			feedsKeyStore = "/home/sd" + feedsKeyStore;
	    		else
	    			feedsKeyStore = "/home/sd/" + feedsKeyStore;
	    		
	    		try {
	    			Docker.get().copyBinaryFile( image(), feedsKeyStore, "./keystore.ks");
	    		} catch( Exception e1) {
	    			throw new TestFailedException("Feeds Server key store not found in image... : " + e1.getMessage());
	    		}	        		
    		}
    	}

      	FEEDS_KEYSTORE_PATH_IMAGE = feedsKeyStore;

      	if( ! new File("./keystore.ks").exists() || new File("./keystore.ks").length() == 0)
			throw new TestFailedException("Feeds Server key store not found in image...");

		KeyStore ksKsD = loadKeyStore( feedsKeyStore, "./keystore.ks", feedsKeyStorePwd);
 
		if( ksKsD == null)
			throw new TestFailedException("Feeds Key store : cannot load or password incorrect...");
 		
        
        if (!Collections.list(ksKsD.aliases()).stream().anyMatch(s -> { try { return ksKsD.isKeyEntry(s);} catch(KeyStoreException e) {return false; }})) {
    		throw new TestFailedException("Dir Key store : no key entry in key store...");
        }  
      	
        
      	try {
    		Docker.get().copyBinaryFile( image(), trustStore, "./truststore.ks");
    	} catch( Exception e) {
    		if( trustStore.startsWith("/home/sd")) {
    			throw new TestFailedException("Client trust store not found in image... : " + e.getMessage());
    		}
    		else { 
	    		if( trustStore.startsWith("/"))
	    			trustStore = "/home/sd" + trustStore;
	    		else
	    			trustStore = "/home/sd/" + trustStore;
	    		
	    		try {
	    			Docker.get().copyBinaryFile( image(), trustStore, "./truststore.ks");
	    		} catch( Exception e1) {
	    			throw new TestFailedException("Client trust store not found in image... : " + e1.getMessage());
	    		}	        		
    		}
    	} 

		TRUSTSTORE_PATH_IMAGE = trustStore;

		if( ! new File("./truststore.ks").exists() || new File("./truststore.ks").length() == 0)
			throw new TestFailedException("Client trust store not found in image...");
		
		
		KeyStore ksTs = loadKeyStore( trustStore, "./truststore.ks", trustStorePwd);
		
		if( ksTs == null)
			throw new TestFailedException("Trust store : cannot load or password incorrect...");
        
        // Unlike the server stores, the trust store must hold a trusted certificate entry rather
        // than a key entry.
        if (!Collections.list(ksTs.aliases()).stream().anyMatch(s -> { try { return ksTs.isCertificateEntry(s);} catch(KeyStoreException e) {return false; }})) {
    		throw new TestFailedException("Trust store : no certificate entry in trust store...");
        }  
        

        // The relative name resolves against the working directory, the same file as
        // ./truststore.ks. These properties are read when the default SSL context is first built,
        // so they affect TLS connections made after that point.
        System.setProperty("javax.net.ssl.trustStore", "truststore.ks");
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePwd);
		
	}
	
}
