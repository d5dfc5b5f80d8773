package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ServerConfigObserver implements NodeAgentObserver
{
	private NodeAgentContext 	context 					= null;
	private Map<String, String> configProps					= null;
	private Logger 				logger 						= LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	private static int			sslPort						= TomcatUtil.DEFAULT_HTTPS_PORT_NUMBER;
	
	@Override
	public String getName() 
    {
		return this.getClass().getSimpleName();
	}

	@Override
	public void load(Map<String, String> configProps, NodeAgentContext context) throws NodeAgentException 
	{
		try 
		{
			this.context = context;
			this.configProps = configProps;
			if (null != context.getLogger())
				logger = context.getLogger();
		}
		catch(NodeAgentException nae)
		{
			throw nae;
		}
	}

	@Override
	public void install() throws NodeAgentException 
	{
		int httpPort = TomcatUtil.DEFAULT_HTTP_PORT_NUMBER;
	    Map<String, String> props = context.getProperties();
	    if(props.containsKey(strings[6]))
	    {
	    		String asPortStr = props.get(strings[7]);
	    		try
	        {
	    			httpPort = Integer.valueOf(asPortStr);
	        }
	        catch(Exception e)
	        {
	        		//nothing to do. assume default
	        }
	    }
	    if(props.containsKey(strings[5]))
	    {
    			String nasPortStr = props.get(strings[4]);
    			try
	        {
    				sslPort = Integer.valueOf(nasPortStr);
	        }
	        catch(Exception e)
	        {
	        		//nothing to do. assume default
	        }
	    }
	    
	    try 
	    {
	    		//update port numbers
	    		TomcatUtil.updatePortNumbers(httpPort, sslPort, PathFinder.getWebServerHomeDir(false));
	    }
	    catch(Exception e)
	    {
	    		logger.debug(e);
	    }
	}	

	@Override
	public boolean beforeStart() throws NodeAgentException 
	{	
		//Log info about https
		try
		{
			SiteManager sm = SiteManager.getInstance();
			SiteSecurityManager ssm = sm.getSecurityManager();
						
			try
			{
				if(!ssm.getSecurityConfig().isSslEnabled())
				{
					logger.log(Level.WARNING, AgsadminLogCode.HTTPS_BEST_PRACTICES, new String[0]);
				}
			} catch (AdminException e)
			{
				throw e;
			}
		}
		catch(AdminException e)
		{
			//if there is an issue in here, that'd imply that the instance isn't properly initialized and that's kind of bad.
			//logging the stack trace as a debug message is the best I can do at this point
			logger.debug(e);	
		}
		//check for the existence of the SSL Certificate and create if it doesn't exist (SSL Certificate is in TC keystore)
		try
		{
			String keystorePass = null;
			File keystorePassFile = new File(CertificateManager.KEYSTORE_PASS_FILE_PATH);
			//If key store pass file is missing, then the ssl cert in keystore is also missing
			if(false == keystorePassFile.exists())
			{
				keystorePass = CertificateManager.generatePassFileAndDefaultSSLCertificateNoSync();
				//update web server ssl config no sync to add ssl keystore
				CertificateManager.updateWebServerSSLConfig(sslPort, keystorePass, null, null);
			}
			//Read keystore pass from file to memory if it was not generated
			if(null == keystorePass)
			{
				keystorePass = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
				List<String> certDetails = CertificateManager.listSSLCertificateNoSync(strings[0], keystorePass);
				try
				{
					String dnsName = certDetails.get(5);	// index 5 -> hostname
					if(!dnsName.contains(IPUtil.getFQLocalHost()))
					{
						// delete existing certificate
						CertificateManager.deleteSSLCertificateNoSync(strings[1], keystorePass, keystorePass);
						// create default certificate (self signed)
						CertificateManager.generateDefaultSSLCertificateNoSync(keystorePass);
					}
				}
				catch (AdminException ae) 
				{
					throw ae;
				}
			}

		}
		catch(Exception e)
		{
			//log the SSL inquiry/generation failure, but don't stop the server
			logger.debug(e);
		}
		
		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException
	{
		
	}

	@Override
	public void beforeStop() throws NodeAgentException 
	{
		
	}

	@Override
	public void afterStop() throws NodeAgentException 
	{
		
	}

	@Override
	public void beforeUninstall() throws NodeAgentException
	{
		
	}
	
	@Override
	public void afterUninstall() throws NodeAgentException
	{
		String finalpath = null;
		try
		{
			finalpath = PathFinder.getWebServerHomeDir(false) + File.separator + strings[2] + File.separator + strings[3];
			File f = new File(finalpath);
			
			try
			{
				if (f.exists())
					FileUtil.deleteDir(finalpath);
			}
			catch(Exception e)
			{
				throw e;
			}
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	public void upgrade() throws NodeAgentException 
	{

	}

	private static final String[] strings = new String[]
	{
		"5b)C^aX`CB_1WX_!@U@[C[\u0019\u000e(\u0003~@\u0000\u0010;f$b\u0002zU\\($+",
		"#!\"x2747x487+4\"B\"",
		"%\u0003\u0017U\u001b\u001e\u0018\u0011",
		">jo{,.zMs<w,<",
		"=7=\u007f5%9\"'<>&40/ks%/ls%=<+mq=?",
		"\b\u001dR\\.9%>N'.59 \b\u001dR\\ \",-60\u000b\b#\u0010\u0015kI!:-#50 O",
		"\u00111\u0005UPSZL",
		"\u0001R+=O!A,\b|dC 5",
	};
}
