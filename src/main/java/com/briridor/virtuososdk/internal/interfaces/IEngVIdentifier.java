package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/** The engine's side of an identifier: the client authority it belongs to and its row id. */
public interface IEngVIdentifier extends IIdentifier {

    void setIdentifier(String authority);

    String getIdentifier();

    void setIdentifierType(int rowId);
}
