/*
 * Encrypts and decrypts files or streams with a key derived from a hash of a password, and signs
 * or verifies files by appending a signature trailer to them. Encrypt writes a four-byte
 * little-endian length ahead of the ciphertext, and Decrypt reads it back to cut the zero fill off
 * the plaintext. The short overloads pass in the algorithm names held in the static fields, and
 * the file overloads open streams and delegate to the stream overloads. Each Sign has its own
 * trailer layout, so a file signed by one Sign must be checked by the matching verify method. The
 * static byte-order helpers serve both the length prefix and the second trailer, and main picks
 * one operation from its first argument.
 */
package isus.shared;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class CrypterHelper
{
	/**
	 * Chunk size for every read loop in the class; because it is a multiple of 8, Encrypt only
	 * ever has to pad the last, short chunk.
	 */
	static int iBufferSize = 1024; // buffer size

	static String[] sAlgorithms = { "AES", "Blowfish", "DES", "DESede", "",
			"", "", "", "RSA" };
    static String[] sModes = {"", "", "", "", "", ""};
	static String[] sPaddings = { "NoPadding", "PKCS5Padding", "SSL3Padding" };

	// these are default values

	static String sHashAlgorithm = "";

	/**
	 * Default SecretKeyFactory name used by the short overloads; the spec handed to that factory
	 * is always a DESKeySpec.
	 */
	static String sKeyAlgorithm = "DES";

	/**
	 * Default cipher transformation; with NoPadding the cipher only accepts whole 8-byte blocks,
	 * which is why Encrypt zero-fills each chunk itself and Decrypt trims its output back to the
	 * stored length.
	 */
	static String sTransformation = "DES/ECB/NoPadding";
    
	/**
	 * Marker bytes that the key-file Sign writes after the signature and that VerifySignature
	 * looks for at the end of the file.
	 */
	static String TYPE1_SIGNATURE_HEADER = "";
	/**
	 * Marker bytes that the PKCS#12 Sign writes at the very end of the file and that
	 * VerifySignature2 checks first.
	 */
	static String TYPE2_SIGNATURE_HEADER = "";


	/**
	 * Width of each length field in the second signature trailer, matching
	 * DataOutputStream.writeInt.
	 */
	static int SIZEOF_INT = 4;

	/**
	 * Key size in bits passed to the generator in GenerateKeys.
	 */
	static int KEYSIZE = 1024;
	/**
	 * Used both to generate key pairs and to rebuild keys from their encoded files, so the files
	 * from GenerateKeys can be read back by Sign and VerifySignature.
	 */
	static String sSignatureKeyAlgorithm = "RSA";
    static String sSignatureAlgorithm = "";

	public boolean Encrypt(String szInputFile, String szOutputFile,
			String szPassword)
	{
		return Encrypt(szInputFile, szOutputFile, szPassword, sHashAlgorithm,
				        sKeyAlgorithm, sTransformation);
	}
	
	/**
	 * Opens both files and hands the streams to the stream overload, passing the file size, cast
	 * to int, as the length to record. Opening the output creates or truncates it before
	 * encryption starts, and any exception is printed and reported as false.
	 */
	public boolean Encrypt(String szInputFile, String szOutputFile,
			String szPassword, String szHashAlgorithm, String szKeyAlgorithm,
			String szTransformation)
	{
		try
		{
			File fInputFile = new File(szInputFile);
			FileInputStream fIStream = new FileInputStream(fInputFile);
			File fOutputFile = new File(szOutputFile);
			FileOutputStream fOStream = new FileOutputStream(fOutputFile);
			boolean bStatus = Encrypt(fIStream, (int) fInputFile.length(), fOStream,
					        szPassword, szHashAlgorithm, szKeyAlgorithm,
					        szTransformation);
			fIStream.close();
			fOStream.close();
			return bStatus;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			return false;
		}
	}

	/**
	 * Stream variant with the default algorithms; the caller supplies the length to record and
	 * closes both streams itself.
	 */
	public boolean Encrypt(InputStream fIStream, int iInputLen,
			OutputStream fOStream, String szPassword)
	{
		return Encrypt(fIStream, iInputLen, fOStream, szPassword,
				        sHashAlgorithm, sKeyAlgorithm, sTransformation);
	}
	
	public boolean Encrypt(InputStream fIStream, int iInputLen,
			OutputStream fOStream, String szPassword, String szHashAlgorithm,
			String szKeyAlgorithm, String szTransformation)
	{
		try
		{
			// The key is the digest of the password bytes in the platform default charset, so both
			// sides must use the same hash name and charset to get the same key.
			MessageDigest msgDigest = MessageDigest
			.getInstance(szHashAlgorithm);
		    msgDigest.update(szPassword.getBytes());
		    byte[] pDigest = msgDigest.digest();
	
		
			// DESKeySpec takes the first 8 bytes of the digest and throws if the digest is shorter
			// than 8 bytes.
			DESKeySpec keySpec = new DESKeySpec(pDigest);
			SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance(szKeyAlgorithm);
			SecretKey secretKey = sKeyFactory.generateSecret(keySpec);
			
			Cipher desCipher = Cipher.getInstance(szTransformation);
			desCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			// write original length of input
			// write least significant byte first
			fOStream.write(iInputLen & 0x000000ff);
			// With a length of 1000 (0x3E8) the four header bytes come out as E8, 03, 00, 00.
			fOStream.write((iInputLen & 0x0000ff00) >> 8);
			fOStream.write((iInputLen & 0x00ff0000) >> 16);
			// The signed shift can leave high bits set, but OutputStream.write keeps only the low
			// eight, so the top byte is still written correctly.
			fOStream.write((iInputLen & 0xff000000) >> 24);

			int iInRead = 0;
			int iCipherRead = 0;
			byte[] szIBuffer = new byte[iBufferSize];
			// readNBytes fills the buffer completely except at end of stream, so only the final
			// chunk can be short.
			while ((iInRead = fIStream.readNBytes(szIBuffer, 0, iBufferSize)) > 0)
			{

				//------------------ buffer size MUST be a multiple of BLOCKSIZE
				// ------------------the ALGORITHM must be DES/ECB to do this

				// fill with zeroes to get to correct buffer size
				if (iInRead % 8 > 0)
				{
					// For a 1003-byte input the last read is 1003 bytes, 1003 % 8 = 3, pad = 5,
					// and 1008 bytes are enciphered; the buffer has room because a short read is
					// below 1024 and 1024 is a multiple of 8.
					int pad = 8 - (iInRead % 8);
					for (int i = 0; i < pad; i++)
						szIBuffer[iInRead + i] = 0;

					iInRead += pad;
				}
				byte[] szOBuffer = desCipher.update(szIBuffer, 0, iInRead);
				iCipherRead += iInRead;
				iCipherRead += szOBuffer.length;

				fOStream.write(szOBuffer);
			}

			//----- last part of buffer

			byte[] szOBuffer = desCipher.doFinal();
			iCipherRead +=szOBuffer.length;
			// doFinal flushes whatever the cipher still holds; with a padding transformation, this
			// is where the padding block is produced.
			fOStream.write(szOBuffer);
			
			// The output stream is left open and unflushed for the caller.
			return true;
		} catch (Exception e)
		{
			// Any failure, such as an unknown algorithm name, is printed and turned into false,
			// possibly after part of the output has already been written.
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean Decrypt(String szInputFile, String szOutputFile,
			String szPassword)
	{
		return Decrypt(szInputFile, szOutputFile, szPassword, sHashAlgorithm, 
				        sKeyAlgorithm, sTransformation);
	}
	
	/**
	 * Opens both files and delegates to the stream Decrypt; failures are printed and give false.
	 */
	public boolean Decrypt(String szInputFile, String szOutputFile,
			String szPassword, String szHashAlgorithm, String szKeyAlgorithm,
			String szTransformation)
	{
		try
		{
			File fInputFile = new File(szInputFile);
			FileInputStream fIStream = new FileInputStream(fInputFile);
			File fOutputFile = new File(szOutputFile);
			FileOutputStream fOStream = new FileOutputStream(fOutputFile);
			boolean bStatus = Decrypt(fIStream, (int) fInputFile.length(), fOStream,
					        szPassword, szHashAlgorithm, szKeyAlgorithm,
					        szTransformation);
			fIStream.close();
			fOStream.close();
			return bStatus;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean Decrypt(InputStream fIStream, int iInputLen,
			OutputStream fOStream, String szPassword)
	{
		return Decrypt(fIStream, iInputLen, fOStream, szPassword,
				        sHashAlgorithm, sKeyAlgorithm, sTransformation);
	}
	
	/**
	 * Reverses Encrypt: derives the same key, reads the four-byte length, deciphers the rest into
	 * memory, and writes only that many bytes, which drops the zero fill.
	 */
	public boolean Decrypt(InputStream fIStream, int iInputLen,
			OutputStream fOStream, String szPassword, String szHashAlgorithm, 
			String szKeyAlgorithm, String szTransformation)
	{
		try
		{
			// With NoPadding, a wrong password or hash gives no error here, just wrong plaintext.
			MessageDigest msgDigest = MessageDigest
					.getInstance(szHashAlgorithm);
			msgDigest.update(szPassword.getBytes());
			byte[] pDigest = msgDigest.digest();
	
			DESKeySpec keySpec = new DESKeySpec(pDigest);
			SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance(szKeyAlgorithm);
			SecretKey secretKey = sKeyFactory.generateSecret(keySpec);			
	
			
			Cipher desCipher = Cipher.getInstance(szTransformation);
			desCipher.init(Cipher.DECRYPT_MODE, secretKey);

			// retrieve original size
			// read little endian (least significant byte)
			byte[] a_iOrigFileSize = new byte[4];
			fIStream.read(a_iOrigFileSize);
			// Header bytes E8 03 00 00 are swapped to 00 00 03 E8 and read big-endian, giving back
			// 1000.
			int iOrigFileSize = ByteArrayToInt(ConvertLittleEndian(a_iOrigFileSize), 0);

			int iInRead = 0;
			int iCipherRead = 0;
			byte[] szIBuffer = new byte[iBufferSize];
			// The plaintext is held in memory so that the trailing zero fill can be cut off once
			// the last block is known.
			ByteArrayOutputStream dataOutputArray = new ByteArrayOutputStream();
			// Chunks go to the cipher unaligned; update keeps any partial block until more input
			// arrives or doFinal runs.
			while ((iInRead = fIStream.read(szIBuffer)) != -1)
			{
				byte[] szOBuffer = desCipher.update(szIBuffer, 0, iInRead);
				iCipherRead += iInRead;
				iCipherRead += szOBuffer.length;
				dataOutputArray.write(szOBuffer);

			}

			//----- last part of buffer

			byte[] szOBuffer = desCipher.doFinal();
			
			iCipherRead +=szOBuffer.length;
			// Under NoPadding, doFinal throws if the ciphertext is not a whole number of blocks.
			// The buffer then holds the filled plaintext, for example 1008 bytes, of which only
			// the stored size, 1003, is written; a stored size larger than the buffer makes the
			// write throw and the method return false.
			dataOutputArray.write(szOBuffer);

			// return to original size
			fOStream.write(dataOutputArray.toByteArray(), 0, iOrigFileSize);
			
			return true;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			return false;
		}
	}

	/**
	 * Creates a key pair of sSignatureKeyAlgorithm at KEYSIZE bits and writes each key's encoded
	 * bytes to its own file; Sign and VerifySignature read these files back with PKCS8 and X.509
	 * key specs.
	 */
	public boolean GenerateKeys(String szPrivateKeyFile,
			String szPublicKeyFile)
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator
					.getInstance(sSignatureKeyAlgorithm);

			SecureRandom sr = SecureRandom.getInstance("");

			kpg.initialize(KEYSIZE, sr);

			KeyPair kp = kpg.generateKeyPair();

			Key privkey = kp.getPrivate(); // already in PKCS#8 format
			Key pubkey = kp.getPublic(); // already in X.509 format

			// ------- write private key file in PKCS#8 format
			FileOutputStream keyfos = new FileOutputStream(szPrivateKeyFile);
			// The files hold only the encoded key bytes, with no length or header, so readers take
			// the whole file as the key.
			keyfos.write(privkey.getEncoded());
			keyfos.close();

			// ------- write public key file in X.509 format
			keyfos = new FileOutputStream(szPublicKeyFile);
			keyfos.write(pubkey.getEncoded());
			keyfos.close();

			// --- print some info
			System.out.println("Private Key : algorithm = "
					+ privkey.getAlgorithm() + " format = "
					+ privkey.getFormat());

			System.out.println("Public Key : algorithm = "
					+ pubkey.getAlgorithm() + " format = " + pubkey.getFormat());

			return true;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Signs a file in place: the signature is computed over the current contents and then
	 * appended, followed by a one-byte length and the type-one marker, so the file ends as data,
	 * signature, length, marker.
	 */
	public boolean Sign(String szInputFile, String szPrivKeyFile)
	{
		try
		{

			// ---------- get private key
			// use PKCS8 encoding

			FileInputStream keyfos = new FileInputStream(szPrivKeyFile);
			// available() on the freshly opened key file is taken as its size, so the key is read
			// in one buffer.
			byte[] encodedKey = new byte[keyfos.available()];
			keyfos.read(encodedKey);
			keyfos.close();

			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedKey);
			KeyFactory kf = KeyFactory.getInstance(sSignatureKeyAlgorithm);
			PrivateKey privKey = kf.generatePrivate(privateKeySpec);

			// ------------ generate signature

			Signature rsaSig = Signature.getInstance(sSignatureAlgorithm);
			rsaSig.initSign(privKey);

			// ------ update signature with contents of input file

			FileInputStream fIStream = new FileInputStream(szInputFile);
			BufferedInputStream bIStream = new BufferedInputStream(fIStream);
			byte[] szBuffer = new byte[iBufferSize];

			while (bIStream.available() != 0)
			{
				int iRd = bIStream.read(szBuffer);
				rsaSig.update(szBuffer, 0, iRd);
			}

			bIStream.close();
			fIStream.close();

			byte[] rsaSigBytes = rsaSig.sign();

			// ---- write signature to input file
			FileOutputStream fosInput = new FileOutputStream(szInputFile, true);
			// Append mode keeps the signed data and adds the trailer after it.
			fosInput.write(rsaSigBytes);
			// write(int) keeps only the low 8 bits, so the stored length is the signature size
			// modulo 256; a 128-byte signature stores 128.
			fosInput.write(rsaSigBytes.length);
			fosInput.write(TYPE1_SIGNATURE_HEADER.getBytes());
			fosInput.close();

			return true;

		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Reads the type-one trailer from the end of the file, checks the marker, takes out the
	 * signature, truncates the file back to the signed data, and verifies over what remains. Once
	 * the marker matches, the trailer is removed even if verify then returns false.
	 */
	public boolean VerifySignature(String szInputFile, String szPublicKeyFile)
	{
		try
		{

			// -------- get public key from file

			// use X509 encoding

			FileInputStream keyfis = new FileInputStream(szPublicKeyFile);
			byte[] encodedKey = new byte[keyfis.available()];
			keyfis.read(encodedKey);
			keyfis.close();

			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
			KeyFactory kf = KeyFactory.getInstance(sSignatureKeyAlgorithm);
			PublicKey pubKey = kf.generatePublic(publicKeySpec);

			// --------- verify the signature

			Signature rsaSig = Signature.getInstance(sSignatureAlgorithm);
			rsaSig.initVerify(pubKey);

			// -------- remove signature from file
			RandomAccessFile f = new RandomAccessFile(new File(szInputFile), "");
			long lLen = f.length();
			// The length byte sits just before the marker, at L - m - 1 for a file of L bytes and
			// a marker of m bytes; read() returns it as 0 to 255.
			long lPos = lLen - TYPE1_SIGNATURE_HEADER.length() - 1;
			f.seek(lPos);
			int iSigLen = f.read();
			byte[] szSignature;

			byte[] szSigHeader = new byte[TYPE1_SIGNATURE_HEADER.length()];
			f.read(szSigHeader);

			String s = new String(szSigHeader);
			// A missing marker returns false before the file is changed.
			if (!TYPE1_SIGNATURE_HEADER.equals(s))
			{
				f.close();
				return false;
			}

			// For a 128-byte signature on 1000 bytes of data, L = 1129 + m, the length byte is at
			// 1128, and the signature starts at 1000.
			lPos = lLen - TYPE1_SIGNATURE_HEADER.length() - 1 - iSigLen;
			f.seek(lPos);
			szSignature = new byte[iSigLen];
			f.read(szSignature);

			lPos = lLen - TYPE1_SIGNATURE_HEADER.length() - 1 - iSigLen;
			// Truncating at the signature start leaves only the original data, here 1000 bytes,
			// which is what Sign hashed.
			f.setLength(lPos);
			f.close();

			FileInputStream fIStream = new FileInputStream(szInputFile);
			BufferedInputStream bIStream = new BufferedInputStream(fIStream);
			byte[] szBuffer = new byte[iBufferSize];

			while (bIStream.available() != 0)
			{
				int iRd = bIStream.read(szBuffer);
				rsaSig.update(szBuffer, 0, iRd);
			}
			bIStream.close();
			fIStream.close();

			return rsaSig.verify(szSignature);
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Signs with the private key from a PKCS#12 store; the same password opens the store and
	 * unlocks the key entry.
	 */
	public boolean Sign(String szInputFile, String szPFXFile, String szPassword)
	{
		try
		{

			// ---------- get private key
			// use PKCS#12 encoding

			InputStream inputStream = new FileInputStream(szPFXFile);
			KeyStore kStore = KeyStore.getInstance("PKCS12", "");
			char[] kPass = (szPassword.toCharArray());
			kStore.load(inputStream, kPass);
			inputStream.close();

			Enumeration aliases = kStore.aliases();
			String alias = null;
			// If several key entries exist, the last one enumerated wins.
			while (aliases.hasMoreElements())
			{
				String name = (String) aliases.nextElement();
				if (kStore.isKeyEntry(name))
				{
					alias = name;
				}
			}

			// A store holding only certificates yields no alias, so false is returned.
			if (alias == null) // must have private key
			{
				return false;
			}

			// The cast needs an RSA CRT private key; any other key type throws and gives false.
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) kStore.getKey(alias,
					kPass);

			// ------------ generate signature

			Signature rsaSig = Signature.getInstance(sSignatureAlgorithm);
			rsaSig.initSign(privKey);

			// ------ update signature with contents of input file

			FileInputStream fIStream = new FileInputStream(szInputFile);
			BufferedInputStream bIStream = new BufferedInputStream(fIStream);
			byte[] szBuffer = new byte[iBufferSize];

			while (bIStream.available() != 0)
			{
				int iRd = bIStream.read(szBuffer);
				rsaSig.update(szBuffer, 0, iRd);
			}

			bIStream.close();
			fIStream.close();

			byte[] rsaSigBytes = rsaSig.sign();

			// ---- write signature to input file

			DataOutputStream fosInput = new DataOutputStream(
					new FileOutputStream(szInputFile, true));

			// Trailer layout: length, reversed signature, length + 4, marker. Each int is
			// byte-swapped before writeInt so it lands little-endian on disk; for a 128-byte
			// signature the fields hold 128 and 132, and the trailer is 136 bytes plus the marker.
			fosInput.writeInt(ConvertLittleEndian(rsaSigBytes.length));
			// VerifySignature2 reverses these bytes back before verifying.
			fosInput.write(Reverse(rsaSigBytes));
			fosInput.writeInt(ConvertLittleEndian(rsaSigBytes.length
					+ SIZEOF_INT));
			fosInput.write(TYPE2_SIGNATURE_HEADER.getBytes());
			fosInput.close();

			return true;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Verifies a file signed by the PKCS#12 Sign, using the public key from a certificate file;
	 * the trailer is cut off the file before the rest is hashed.
	 */
	public boolean VerifySignature2(String szInputFile, String szPublicFile)
	{
		try
		{
			// -------- get public key from certificate file

			FileInputStream fIStream = new FileInputStream(szPublicFile);
			CertificateFactory cFactory = CertificateFactory.getInstance("");
			java.security.cert.Certificate cert = cFactory
					.generateCertificate(fIStream);
			PublicKey pubKey = cert.getPublicKey();
			fIStream.close();

			// --------- verify the signature

			Signature rsaSig = Signature.getInstance(sSignatureAlgorithm);
			rsaSig.initVerify(pubKey);

			// -------- get signature from file
			RandomAccessFile f = new RandomAccessFile(new File(szInputFile), "");
			long lLen = f.length();
			// The marker takes the last m bytes; a mismatch returns false before the file is
			// changed.
			long lPos = lLen - TYPE2_SIGNATURE_HEADER.length();
			f.seek(lPos);
			byte[] szSigHeader = new byte[TYPE2_SIGNATURE_HEADER.length()];
			f.read(szSigHeader);

			String s = new String(szSigHeader);
			if (!TYPE2_SIGNATURE_HEADER.equals(s))
			{
				return false;
			}

			lPos = lLen - TYPE2_SIGNATURE_HEADER.length() - SIZEOF_INT;
			f.seek(lPos);

			// little-endian

			byte[] a_iSigLen = new byte[SIZEOF_INT];
			f.read(a_iSigLen);
			// The field just before the marker holds the signature size plus 4, for example 132.
			int iSigLen = ByteArrayToInt(ConvertLittleEndian(a_iSigLen), 0);

			// Going back iSigLen bytes from the marker skips that field and lands on the
			// signature: with 132, the position is L - m - 132, right after the first length
			// field.
			lPos = lLen - TYPE2_SIGNATURE_HEADER.length() - iSigLen;

			f.seek(lPos);

			// The signature alone is 132 - 4 = 128 bytes.
			int iSignatureBytes = iSigLen - SIZEOF_INT;
			byte[] szSignature = new byte[iSignatureBytes];

			f.read(szSignature);

			// Cutting at L - m - 4 - iSigLen, for example L - m - 136, also drops the first length
			// field and leaves only the signed data.
			lPos = lLen - TYPE2_SIGNATURE_HEADER.length() - SIZEOF_INT
					- iSigLen;
			f.setLength(lPos);
			f.close();

			BufferedInputStream bIStream = new BufferedInputStream(
					new FileInputStream(szInputFile));

			byte[] szBuffer = new byte[iBufferSize];

			while (bIStream.available() != 0)
			{
				int iRd = bIStream.read(szBuffer);
				rsaSig.update(szBuffer, 0, iRd);
			}

			bIStream.close();

			// The signature is reversed back into the order that sign() produced.
			return rsaSig.verify(Reverse(szSignature));
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	// Java is big-endian, change to little-endian
	public static int ConvertLittleEndian(int i)
	{
		// Swaps the four bytes: 0x000003E8 becomes 0xE8030000. The unsigned shift keeps the top
		// byte from sign-extending, and the signed shift is masked down to one byte.
		return ((i << 24) | (i >>> 24) | ((i << 8) & 0xff0000) | ((i >> 8) & 0xff00));
	}

	/**
	 * Reverses the first four bytes of b in place and returns the same array, so the caller's
	 * array is changed; a shorter array throws.
	 */
	public static byte[] ConvertLittleEndian(byte[] b)
	{
		byte temp = b[3];
		b[3] = b[0];
		b[0] = temp;

		temp = b[2];
		b[2] = b[1];
		b[1] = temp;

		return b;
	}

	/**
	 * Returns a new array in reverse order and leaves the input unchanged.
	 */
	public static byte[] Reverse(byte[] x)
	{
		byte[] answer = new byte[x.length];
	
		for (int j = 0; j < x.length; j++)
			answer[j] = x[x.length - j - 1];
	
		return answer;
	}

	/**
	 * Reads four bytes from iStartPos as a big-endian int; the masks stop sign extension, so 00 00
	 * 03 E8 gives 1000 and FF FF FF FF gives -1.
	 */
	public static int ByteArrayToInt(byte[] b, int iStartPos)
	{
		int number = 0;
		for (int i = 0; i < 4; ++i)
		{
			number += (b[i + iStartPos] & 0x000000FF) << ((3 - i) * 8);
		}

		
		return number;
	}

	/**
	 * Picks one operation from args[0], collects file names and the password from flag/value pairs
	 * in the remaining arguments, and runs that operation, printing a message only on success.
	 */
	public static void main(String[] args)
	{
		int encrypt = 0;
		int decrypt = 0;
		int generatekeys = 0;
		int signature1 = 0;
		int signature2 = 0;
		int verifysignature1 = 0;
		int verifysignature2 = 0;

		if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			encrypt = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			decrypt = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			generatekeys = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{

			signature1 = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			signature2 = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			verifysignature1 = 1;
		}

		else if (0 == args[0].compareToIgnoreCase("")
				|| 0 == args[0].compareToIgnoreCase(""))
		{
			verifysignature2 = 1;
		}

		String szInputFile = null;
		String szOutputFile = null;
		String szPassword = null;
		String szPublicKeyFile = null;
		String szPrivateKeyFile = null;

		for (int i = 1; i < args.length; i++)
		{

			if (0 == args[i].compareToIgnoreCase("")
					|| 0 == args[i].compareToIgnoreCase(""))
			{
				// Each matched flag takes the next argument as its value by advancing i.
				szInputFile = new String(args[++i]);
			} else if (0 == args[i].compareToIgnoreCase("")
					|| 0 == args[i].compareToIgnoreCase(""))
			{
				szOutputFile = new String(args[++i]);
			} else if (0 == args[i].compareToIgnoreCase("")
					|| 0 == args[i].compareToIgnoreCase(""))
			{

				szPassword = new String(args[++i]);
			} else if (0 == args[i].compareToIgnoreCase("")
					|| 0 == args[i].compareToIgnoreCase(""))
			{
				szPublicKeyFile = new String(args[++i]);
			} else if (0 == args[i].compareToIgnoreCase("")
					|| 0 == args[i].compareToIgnoreCase(""))
			{
				szPrivateKeyFile = new String(args[++i]);
			}

		}

		CrypterHelper cs = new CrypterHelper();

		if (0 != encrypt)
		{
			boolean bStatus = cs.Encrypt(szInputFile, szOutputFile, szPassword);

			if (bStatus)
			{
				System.out.println("Encrypted file successfully!");
			}

		} else if (0 != decrypt)
		{
			boolean bStatus = cs.Decrypt(szInputFile, szOutputFile, szPassword);

			if (bStatus)
			{
				System.out.println("Decrypted file successfully!");
			}

		} else if (0 != generatekeys)
		{

			boolean bStatus = cs.GenerateKeys(szPrivateKeyFile,
					szPublicKeyFile);

			if (bStatus)
			{
				System.out
						.println("Generated private and public keys successfully!");
			}
		} else if (0 != signature1)
		{

			boolean bStatus = cs.Sign(szInputFile, szPrivateKeyFile);
			if (bStatus)
			{
				System.out.println("Signed file successfully!");
			}
		} else if (0 != signature2)
		{
			// Here the private-key argument names the PKCS#12 store, and the password unlocks it.
			boolean bStatus = cs.Sign(szInputFile, szPrivateKeyFile,
					szPassword);
			if (bStatus)
			{
				System.out.println("Signed file successfully!");
			}
		} else if (0 != verifysignature1)
		{
			boolean bStatus = cs.VerifySignature(szInputFile, szPublicKeyFile);

			if (bStatus)
			{
				System.out.println("Verified file successfully!");
			}

		} else if (0 != verifysignature2)
		{
			// Here the public-key argument names a certificate file, not an encoded key file.
			boolean bStatus = cs
					.VerifySignature2(szInputFile, szPublicKeyFile);
			if (bStatus)
			{
				System.out.println("Verified file successfully!");
			}
		}

	}

}
