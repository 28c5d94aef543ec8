package com.briridor.virtuososdk.client;

/**
 * The representation of a file asset
 */
public interface IFile extends IAsset {
    /**
     * Returns the file name associated with the asset.
     * @return	A string representing the file name
     */
    public String getFileName();
    /**
     * Returns the file path associated with the asset.
     * @return	A string representing the file path
     */
    public String getFilePath() ;
}
