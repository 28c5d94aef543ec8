package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IFile;

/** The engine's side of a single-file asset. */
public interface IEngVFile extends IFile, IEngVAsset {
    void setFilePath(String path);
}
