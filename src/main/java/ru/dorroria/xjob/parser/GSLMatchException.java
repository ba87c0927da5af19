/*
 * Checked exception declaring nothing beyond its serialization version id.
 */
package ru.dorroria.xjob.parser;

class GSLMatchException extends Exception
{
    private static final long serialVersionUID = -7710308476548687639L;
}
