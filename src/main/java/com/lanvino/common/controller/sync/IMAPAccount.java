/*
 * Holds IMAP connection settings and derives a username and full mailbox address from the mailbox
 * string.
 */
package com.lanvino.common.controller.sync;

public class IMAPAccount {
    public String mHost;
    public String mMailbox;
    public String mUsername;
    public String mPassword;
    public int mPort;
    
    public IMAPAccount(String mailbox, String password, String host, int port){
    	mHost = "";
    	mUsername = "";
    	mPassword = "";
    	this.mPassword = password;
    	this.mHost = host;
    	this.mMailbox = mailbox;
        this.mPort = port;
    	// A null mailbox throws here; "bob@corp" yields username "bob", while bare "bob" with host
    	// "mail" becomes mailbox "bob@mail".
    	if(mMailbox.contains("@")){
    		int domain = mMailbox.indexOf("@");
    		mUsername = mMailbox.substring(0, domain);
    	}else{
    		mUsername = mMailbox;
    		this.mMailbox = this.mMailbox + "@" + this.mHost;   		
    	}
    	
    }
}
