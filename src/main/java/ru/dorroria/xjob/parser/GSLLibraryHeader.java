/*
 * Reads the words of a library header line and sorts each by its start position: 8 or 9 gives
 * option 0, 11 or 12 gives option 1, and any other position below 13 gives an error node without a
 * message.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeRoot;

// Вспомогательный метки класс
class GSLLibraryHeader
{
    static void match( GSLParser parser, NodeRoot node )
    {
        GSLStreamState start = new GSLStreamState();
        GSLStreamState stop  = new GSLStreamState();

        parser.skipWhitespace();
        while(true){
            parser.mark();
            String tmp = parser.matchWord( start, stop );
            if( tmp == null ){
                break;
            }
            // The first word at 13 or later is put back for the caller and ends the header; for
            // example, a word at 15 stays unread.
            if(start.getPosition() >= 13){
                parser.rewind();
                break;
            }
            parser.clear();
            switch(start.getPosition()){
                // [8; 9] -- option matching
                case 8:
                case 9:
                    new NodeModuleOption( node, 0, parser.getText(start,stop), start, stop );
                    break;
                // [11; 12] -- option matching
                case 11:
                case 12:
                    new NodeModuleOption( node, 1, parser.getText(start,stop), start, stop );
                    break;
                default: new NodeError( node, parser.getText(start,stop), start, stop );
            }
        }
    }
}
