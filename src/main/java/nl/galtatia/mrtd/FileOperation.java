/*
 * A single card-reading step run against a shared ReadingContext.
 */
package nl.galtatia.mrtd;

interface FileOperation {
    void execute(ReadingContext context) throws Exception;
}
