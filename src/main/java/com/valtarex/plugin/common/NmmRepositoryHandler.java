package com.valtarex.plugin.common;

import com.valtarex.dsview.external.nmmapi.RepositoryService;

/**
 * Holds the DSView repository service the add-on was set up with.
 */
public class NmmRepositoryHandler
{
    private RepositoryService repositoryService;

    private NmmRepositoryHandler(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }

    /**
     * Each call gives a new handler; this class keeps none of them.
     */
    public static NmmRepositoryHandler createHandler(RepositoryService repositoryService)
    {
        return new NmmRepositoryHandler(repositoryService);
    }
}
