/*
 * Holds one mail account's settings: server, port, user, password, protocol and mail option. The
 * settings can be read from and written to a pipe-delimited line. toString writes six tokens, with
 * the user and password URL-encoded, and initialize reads that same six-token form back. Equality
 * and hashing use only the user, server and port.
 */
package com.syrorio.rts.rtsutil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public
class POP3User  {

    private String m_server = "";
    private int m_port = -1;
    private String m_user = "";
    private String m_password = "";
    private String m_protocol = "";
    private String m_mailopt = "";

    /**
     * Fills in protocol "Pop3" and mail option "AgoMail", the same defaults the four-token string
     * form supplies.
     */
    public POP3User(String serv, int port, String user, String pwd) {
        this(serv, port, user, pwd, "Pop3", "AgoMail");
    }

    public POP3User(String serv, int port,
                    String user, String pwd,
                    String protocol, String mailopt) {
        m_server = serv;
        m_port = port;
        m_user = user;
        m_password = pwd;
        m_protocol = protocol;
        m_mailopt = mailopt;
    }

    public POP3User() {
    }
    
    /** This code is for the "old" POP3 userlist, that is all of the pop
    *  configuration is in a single pipe delimited line. It is for
    *  legacy reasons only. new code should use POP3User(String[])
    */

    public POP3User(String str) {
        /** check for 4 or 6 token format */
        StringTokenizer st = new StringTokenizer(str, "|");
        // StringTokenizer skips empty tokens, so an empty field between two pipes lowers the
        // count. Any count other than 4 or 6 leaves the defaults in place: empty strings and port
        // -1.
        int len = st.countTokens();
        String [] strlist = null;
        if (len == 6) {
            strlist = new String[len];
            for (int i = 0; i < len; i++) {
                strlist[i] = st.nextToken();
            }
            this.initialize(strlist);
        }
        else if (len == 4){
            // Pads the four tokens to six so that initialize, which accepts only six, can parse
            // them.
            strlist = new String[len+2];
            for (int i = 0; i < len; i++) {
                strlist[i] = st.nextToken();
            }
            strlist[len] = "Pop3";
            strlist[len+1] = "AgoMail";
            this.initialize(strlist);
        }
    }
    
    public POP3User(String[] tokens) {
        initialize(tokens);
    }

    public
    boolean equals(Object user) {
        if (! (user instanceof POP3User)) {
            return false;
        }

        POP3User u = (POP3User) user;
        // Password, protocol and mail option are ignored, so two entries for the same user, server
        // and port are equal even with different passwords.
        return (m_user.equals(u.m_user) && 
                m_server.equals(u.m_server) && 
                m_port == u.m_port);
    }

    public
    String getMailopt() {
        return m_mailopt;
    }

    public String getObscuredPassword() {
        return "********";
    }

    public
    String getPassword() {
        return m_password;
    }

    public
    int getPort() {
        return m_port;
    }

    public
    String getProtocol() {
        return m_protocol;
    }

    public
    String getServer() {
        return m_server;
    }

    public
    String getUser() {
        return m_user;
    }

    public
    int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hash
        // codes.
        return (m_user + "|" + m_server + "|" + m_port).hashCode();
    }

    /**
     *  Expects six tokens: server, port, URL-encoded user, URL-encoded
     *  password, protocol and mail option. Returns false if the tokens
     *  cannot be used.
     */
    public boolean initialize(String [] tokens) {
        if (tokens.length == 6) {
            String user;
            String password;
            // Both values are decoded before any field is assigned, so a decode failure returns
            // false and leaves the object unchanged.
            try {
                user = java.net.URLDecoder.decode(tokens[2]);
                password = java.net.URLDecoder.decode(tokens[3]);
            }
            catch (Exception e) {
                return false;
            }
            m_server = tokens[0];
            // A non-numeric port throws NumberFormatException here, after m_server has already
            // been set.
            m_port = Integer.parseInt(tokens[1]);
            m_user = user;
            m_password = password;
            m_protocol = tokens[4];
            m_mailopt = tokens[5];
            return true;
        }
        else {
            return false;
        }
    }

    public
    String toString() {
        // URL-encoding keeps a pipe inside the user or password from splitting the line; for
        // example, user "a|b" is written as "a%7Cb".
        return m_server + "|" + m_port + "|" 
                + URLEncoder.encode(m_user) + "|"
                + URLEncoder.encode(m_password)  +"|"
                + m_protocol + "|" + m_mailopt ;
    }
}
