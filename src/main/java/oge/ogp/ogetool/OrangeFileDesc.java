/*
 * Holds one packed file's path, MD5 hex digest, size and offset in game.oge.
 */
package oge.ogp.ogetool;

class OrangeFileDesc
{
    int FileSize;
    int StartPos;
    String Md5;
    String Path;
}
