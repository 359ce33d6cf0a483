/*
 * Deletes message-store files when the server reports SHUTDOWN or UNINSTALL, taking the directory
 * from the messagestore.page.path setting of the EnvironmentSettingsService. Any other action, an
 * empty or missing setting, or a path that is not an existing directory leaves everything
 * untouched. Only plain files directly in that directory whose names end in .opg, .opd, .opm,
 * .meta or .prop are removed; subdirectories are neither entered nor deleted.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class PageDirectoryCleanUp implements ServerActionListener {

    public void notifyServerAction( String action, Map<String, Object> details, DeploymentManager deploymentManager ) throws EpiBaseException {

        if ( action.equals( "SHUTDOWN" ) || action.equals( "UNINSTALL" ) ) {

            EnvironmentSettingsService masterData = ServiceRegistry.getServiceInstance( "EnvironmentSettingsService", EnvironmentSettingsService.class );
            String pagePath = masterData.getParameterValue( "messagestore.page.path" );
            if ( pagePath == null || pagePath.length() == 0 ) {
                return;
            }

            File pageDirectory = new File( pagePath );
            if ( !pageDirectory.exists() || !pageDirectory.isDirectory() ) {
                return;
            }

            cleanDirectory( pageDirectory );
        }
    }

    public static void cleanUp() throws EpiBaseException {

        PageDirectoryCleanUp worker = new PageDirectoryCleanUp();
        // Runs the SHUTDOWN branch directly, with an empty details map and a new
        // DeploymentManager.
        worker.notifyServerAction( "SHUTDOWN", new HashMap<String, Object>(), new DeploymentManager() );
    }

    private void cleanDirectory( File directory ) {
        File[] files = directory.listFiles( new FilenameFilter() {

            @Override
            public boolean accept( File dir, String name ) {

                return name.endsWith( ".opg" ) || name.endsWith( ".opd" ) || name.endsWith( ".opm" ) || name.endsWith( ".meta" ) || name.endsWith( ".prop" );
            }
        } );

        for ( File file : files ) {
            if ( file.isFile() ) {
                // A failed delete is ignored and that file stays.
                file.delete();
            }
        }
    }
}
