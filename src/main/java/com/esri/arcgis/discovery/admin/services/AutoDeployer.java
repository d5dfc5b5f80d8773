package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Arrays;

/**
 * Creates the services laid down in the auto-deploy directory. Each file there whose name ends in
 * ".json" holds one service in the JSON form that Service reads; it is created in the root folder
 * and started in the cluster given to deploy, unless the site already has that service.
 */
public class AutoDeployer
{
    private static final String DEFINITION_SUFFIX = ".json";

    private static final String ROOT_FOLDER = "/";

    private final String autoDeployDir;

    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    public AutoDeployer(String autoDeployDir)
    {
        this.autoDeployDir = autoDeployDir;
    }

    /**
     * Creates and starts each service of the directory in the cluster, in file-name order. A
     * service that cannot be read or created is logged and the others are still deployed.
     */
    public void deploy(String clusterName) throws AdminException
    {
        File[] files = new File(autoDeployDir).listFiles();
        if (files == null)
        {
            return;
        }
        Arrays.sort(files);
        ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
        for (File file : files)
        {
            if (!file.isFile() || !file.getName().endsWith(DEFINITION_SUFFIX))
            {
                continue;
            }
            try
            {
                Service service = new Service(FileUtil.readFileAsString(file.getPath()), true);
                if (serviceManager.getService(ROOT_FOLDER, service.getName(), service.getType()) != null)
                {
                    continue;
                }
                service.setClusterName(clusterName);
                serviceManager.createService(ROOT_FOLDER, service, true);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_CREATE_FAILED.params(file.getName()), e);
            }
        }
    }
}
