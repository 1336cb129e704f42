package com.syrorio.rts.rtsutil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Tells apart the Base64 (PEM) and DER forms of a certificate.
 */
public class ASN1FormatHelper
{
	/**
	 * True when every byte is a Base64 character, white space, or part of a
	 * "-----BEGIN/END ...-----" line; a DER certificate starts with 0x30 and is not.
	 */
	public static boolean ifPossiblyBase64Encoding(byte[] data)
	{
		if (data == null || data.length == 0)
			return false;
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			if (!(Character.isLetterOrDigit(b) || b == '+' || b == '/' || b == '=' || b == '-'
					|| b == ' ' || b == '\r' || b == '\n' || b == '\t'))
				return false;
		}
		return true;
	}

	/**
	 * Decodes a Base64 certificate, with or without its PEM header and footer lines.
	 */
	public static byte[] decodeBase64Cert(String text)
	{
		StringBuffer body = new StringBuffer();
		String[] lines = text.split("\r?\n|\r");
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("-----"))
				body.append(lines[i].trim());
		}
		return Base64.getDecoder().decode(body.toString());
	}

	/**
	 * True when the bytes hold one DER encoded X.509 certificate.
	 */
	public static boolean ifX509DER(byte[] data)
	{
		if (data == null || data.length == 0 || data[0] != 0x30)
			return false;
		try {
			CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
