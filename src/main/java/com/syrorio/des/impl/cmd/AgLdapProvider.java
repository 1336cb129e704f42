package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds LdapProvider to PvLdapProvider. main creates its own processor rather than going through
 * createCommandProcessor.
 */
public class AgLdapProvider extends AgoCommandProcessorFactory
{

	protected static final String LDAP_PROVIDER = "LdapProvider";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvLdapProvider();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return LDAP_PROVIDER;
	}

	/**
	 * Main method -- call with LdapProvider.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvLdapProvider(), cmdlineArgs);
	}
}
