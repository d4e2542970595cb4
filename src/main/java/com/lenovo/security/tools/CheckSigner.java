/*
 * Checks the signing certificates of an APK (a JAR-format archive) and returns a five-digit status
 * code. verify walks every non-directory entry outside META-INF/, reading each one fully through
 * loadCertificates so that the JarFile fills in the entry's signers and certificates. For each
 * signer's certificate path, it returns a failure code for a debug subject, for a validity window
 * shorter than 25 365-day years, or for an expired certificate. An entry without signers stops the
 * walk with 00004, and a certificate that fails verification against its own key, or any thrown
 * error, yields 11111.
 */
package com.lenovo.security.tools;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CheckSigner {

	/**
	 * Milliseconds in a 365-day year: 365*24*60*60*1000 = 31,536,000,000. Casting the first factor
	 * to long makes the whole product long arithmetic, so it cannot overflow int.
	 */
	private static final long YEAR_BASE = (long)365*24*60*60*1000;

	/**
	 * 25 * 31,536,000,000 = 788,400,000,000 ms. Leap days are ignored, so a certificate valid for
	 * exactly 25 calendar years clears this bound by a few days.
	 */
	private static final long _25_YEARS = 25*YEAR_BASE;
	public CheckSigner() {
	}
	
	/**
	 * 从证书中获取公钥
	 * @param key
	 * @return
	 */
	public static PublicKey getX509PublicKeyFromCert(Certificate key){
		return key.getPublicKey();
	}
    /**
     * 校验ApK文件中的签名证书
     * @param apkFileName 要校验的apk文件
     * @param validYears 未使用
     * @return 00000 证书检查通过
	 *          00001 debug签名
	 *          00002 证书有效期小于25年
	 *          00003 证书已过期
	 *          00004 存在未签名的文件
	 *          11111 出错
	 *          
	 *          该方法考虑了多个签名的情况,如果有一个签名不符合要求,则返回错误码(校验码)
     */
    public static String verify(String apkFileName,int validYears) {
    	String verifyed = "00000";
        Throwable mVerifyError = null;
        
    	try (JarFile jarFile = new JarFile(apkFileName)) {
			// Verify the code signatures

			java.security.cert.Certificate[] certs = null;

			JarEntry je = null;
			PublicKey pk = null;
			Enumeration<JarEntry> entries = jarFile.entries();
			byte[] readBuffer = new byte[8192];

			entryLoop:
			while (entries.hasMoreElements()) {
				je = entries.nextElement();

				// Skip directories and anything in the META-INF directory.
				if (je.isDirectory()) {
					continue;
				}
				String entryName = je.getName();
				if (entryName.startsWith("META-INF/")) {
					continue;
				}
				
				// Must run before getCodeSigners, because a JarEntry only reports its signers
				// after its stream has been read to the end.
				certs = loadCertificates(jarFile, je, readBuffer);
				
				/*check begin*/
				CodeSigner[] signers = je.getCodeSigners();
				if (null != signers) {
					for (int i=0; i < signers.length; i++) {
						List<? extends Certificate> list = signers[i].getSignerCertPath().getCertificates();
						/*check debug sign, 是否过期等等*/
						Iterator<? extends Certificate> m = list.iterator();
						while(m.hasNext()){
							X509Certificate cc = (X509Certificate) m.next();
							
							// This is a substring match on the subject DN, so any subject
							// containing this CN text counts as debug-signed.
							if(cc.getSubjectDN().getName().indexOf("CN=Android Debug")>-1){
								jarFile.close();
								return "00001";
							}
							Date end = cc.getNotAfter();
							Date begin = cc.getNotBefore();
							// A certificate valid for 30 years passes this check. One valid for 20
							// years returns 00002 even when it has not yet expired, because this
							// check comes before the expiry check.
							if(end.getTime() < (begin.getTime() + _25_YEARS)){
								jarFile.close();
								return "00002";
							}
							if(end.getTime() < System.currentTimeMillis()){
								jarFile.close();
								return "00003";
							}
						}
					}
				} else {
					// The loop ends at the first unsigned entry, so later entries are never
					// checked and the return after the loop gives 00004.
					verifyed = "00004";
					break entryLoop;
				}

				/*check end*/
				if (certs == null || certs.length <= 0) {
					mVerifyError = new Throwable(je.getName() + " has not certificated!");
					verifyed = "11111";
				} else {
					// Verify each certificate against its own public key.
					int numcerts = certs.length;
					try {
						// Each certificate is checked against its own public key, so the loop
						// completes only for self-signed certificates. The first failure skips the
						// remaining certificates.
						for (int i = 0; i < numcerts; i++) {
							pk = getX509PublicKeyFromCert(certs[i]);
							certs[i].verify(pk);
						}
					} catch (NoSuchAlgorithmException e) {
						mVerifyError = e;
						verifyed = "11111";
					} catch (InvalidKeyException e) {
						mVerifyError = e;
						verifyed = "11111";
					} catch (NoSuchProviderException e) {
						mVerifyError = e;
						verifyed = "11111";
					} catch (SignatureException e) {
						mVerifyError = e;
						verifyed = "11111";
					} catch (CertificateException e) {
						mVerifyError = e;
						verifyed = "11111";
					}
				}

				// Only 11111 stops the walk here; 00000 moves on to the next entry.
				if(verifyed.equals("11111")){
					jarFile.close();
					return verifyed;
				}
			}

			jarFile.close();
			return verifyed;

		} catch (java.io.IOException e) {
			// 文件损坏时会走这
			mVerifyError  = e;
			verifyed = "11111";
		} catch (Throwable e) {
			mVerifyError  = e;
			verifyed = "11111";
		}
		return verifyed;
    }

    private static X509Certificate readPublicKey(InputStream input) throws IOException,
    GeneralSecurityException {
    	try {
    		CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
    		X509Certificate cert = (X509Certificate)cf.generateCertificate(input);
    		return cert;
    	} finally {
    		input.close();
    	}
    }

    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
    		byte[] readBuffer) {
    	// The buffer is shared across all entries; its contents are discarded, because only
    	// reading to the end matters.
    	try (InputStream is = jarFile.getInputStream(je)) {
    		// We must read the stream for the JarEntry to retrieve
    		// its certificates.
    		while (is.read(readBuffer, 0, readBuffer.length) != -1) {
    			// not using
    		}
    		is.close();
    		
    		
    		return je != null ? je.getCertificates() : null;
    	} catch (IOException e) {
    		
    	}
    	return null;
	}
    /**
     * Prints the status code for the path given in args[0]. With no arguments, reading args[0]
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
    	CheckSigner c = new CheckSigner();
    	System.out.println(c.verify(args[0],5));
    	
    }
}
