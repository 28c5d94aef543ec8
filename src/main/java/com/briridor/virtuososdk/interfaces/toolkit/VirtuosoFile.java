package com.briridor.virtuososdk.interfaces.toolkit;

public class VirtuosoFile {
}
