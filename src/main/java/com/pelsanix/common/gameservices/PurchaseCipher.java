/*
 * Wraps streams in AES/CBC encryption for the purchases file, using one 128-bit key created on
 * first need and kept in a "sec" file in the app's files directory. getKey() loads that file
 * lazily and generates and saves a new key only when loading leaves none, so streams from the same
 * install share a key. Both directions use one static IV.
 */
package com.pelsanix.common.gameservices;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PurchaseCipher
{
	/**
	 * Encryption and decryption must use the same IV, so it lives in one static field.
	 */
	private static final AlgorithmParameterSpec ivSpec = new IvParameterSpec("5y23grh683t@$#h6".getBytes());
	
	private final Context context;
	private Key key = null;
	
	PurchaseCipher(Context context)
	{
		this.context = context;
	}
	
    public InputStream decryptStream(InputStream in)
    {
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE));
    }

    public OutputStream encryptStream(OutputStream out)
    {
        return new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE));
    }

    /**
     * Writes the raw key bytes as one serialized byte array, the form loadKey() reads back.
     */
    private void saveKey()
    {
        try
        {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(
            		new File(context.getFilesDir() + "/sec")));
            
            try
            {
                out.writeObject(key.getEncoded());
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A missing or unreadable file is logged and leaves key null, which makes getKey() generate a
     * new one.
     */
    private void loadKey()
    {
        try
        {
            ObjectInput in = new ObjectInputStream(new FileInputStream(
            		new File(context.getFilesDir() + "/sec")));
            
            try
            {
                key = new SecretKeySpec((byte[])in.readObject(), "AES");
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException | ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Once the field is set, later calls return it without touching the file.
     */
    private Key getKey()
    {
    	Key key = null;
    	
        try
        {
            if(this.key == null)
            {
                loadKey();
                
                if(this.key == null)
                {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    
                    keyGenerator.init(128);
                    this.key = keyGenerator.generateKey();
                    // If saving fails, the fresh key still serves this instance, but a later
                    // instance will not find it.
                    saveKey();
                }
            }
            key = this.key;
        }
        catch(NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        
        return key;
    }

    /**
     * On any setup exception the error is logged and null is returned in place of a cipher.
     */
    private Cipher createCipher(int cipherMode)
    {
    	Cipher cipher = null;
    	
        try
        {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            
            cipher.init(cipherMode, getKey(), ivSpec);
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
        		| InvalidAlgorithmParameterException ex)
        {
            ex.printStackTrace();
        }

        return cipher;
    }
}
