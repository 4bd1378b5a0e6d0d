/*
 * Overrides checkPermission and checkDelete with empty bodies, so no check routed through them
 * ever throws. Construction only calls the superclass constructor and an empty _init.
 */
package com.dalnefen.loader;

import java.security.Permission;

// Security manager that permits every operation.
public class MOSecurityManager extends SecurityManager
{

    public MOSecurityManager()
    {
        super();

        _init();
    }

    public void checkPermission(Permission permission)
    {
    }

    public void checkDelete(String file)
    {
    }

    // ************************************************************************
    // Private methods
    // ************************************************************************
    private void _init()
    {
    }

}
