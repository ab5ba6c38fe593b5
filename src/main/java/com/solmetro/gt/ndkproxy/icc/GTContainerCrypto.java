package com.solmetro.gt.ndkproxy.icc;

import android.util.Log;

import java.util.Arrays;

public final class GTContainerCrypto
{
	private static String TAG = "GTContainerCrypto";
	
	private byte[] _publicKey;
	private byte[] _privateKey;
	private byte[] _remotePublicKey;
	private byte[] _derivedKey;
	
    /**
     * Can be called only once. The private key is used to derive the shared key, then zeroed and
     * dropped, so a second call throws.
     */
    final void setPeerPublicKey(byte[] key) throws Exception
    {
       	Log.w(TAG, "setRemotePublicKey(" + key + ") IN\n");

    	if (_privateKey != null )
        {
       		_remotePublicKey = key;
       		
       		setRemotePublic521(_remotePublicKey, _privateKey);
       		
       		// Zero the bytes before dropping the reference, so the key does not sit in the heap
       		// until garbage collection.
       		Arrays.fill(_privateKey, (byte)0);
       		Log.w(TAG, "setRemotePublicKey() -- nullifying...\n");
       		_privateKey = null;
        }
        else
        {
        	throw new Exception("Remote public key can be set only once");
        }
       	
       	Log.w(TAG, "setRemotePublicKey() OUT\n");
    }
 
    GTContainerCrypto() 
    {
		initWithP521();
    }
    
    final byte[] getPublicKey()
    {
        // Returns a copy so callers cannot change the stored key; returns null while no key is
        // set.
        return _publicKey == null ? null : _publicKey.clone();
    }
    
    final byte[] getDerivedKey(  )
    {
        return _derivedKey == null ? null : _derivedKey.clone();
    }
    
    /**
     *  Initialize the encryption using P-521
     */
    
    final native void initWithP521();
    
    /**
     * Pass the remote public key to generate the derived shared key
     * @param rkey remote public key
     * @param privateKey local private key
     */
    
    final native void setRemotePublic521(byte[] rkey, byte[] privateKey);

	/**
	 *  Encrypt the passed data using the derived key
	 */
    final native byte[] encryptDataUsingDerivedKey(byte[] data, byte[] iv);


	/**
	 *  Decrypt the passed data using the derived key
	 */
    final native byte[] decryptDataUsingDerivedKey(byte[] data, byte[] iv);
}
