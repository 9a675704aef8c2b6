// Stand-in for the Cosmic platform's query context handed to a Distinctable.
package kd.bos.orm.query;

public class QContext {
}
