/*
 * Sorts module header words by start position into option and buffer nodes. It stops at the first
 * word at position 30 or beyond, which is rewound for the caller. Options sit at 8–9 and 11–12 and
 * buffers start at 14 or 22. Every other position below 30 yields an error node carrying
 * OPTION_WRONG_POSITION.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeModuleBuffer;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

// Вспомогательный метки класс
class GSLModuleHeader
{
    static void match( GSLParser parser, NodeRoot node )
    {
        GSLStreamState start = new GSLStreamState();
        GSLStreamState stop  = new GSLStreamState();

        parser.skipWhitespace();
        while(true){
            parser.mark();

            String tmp = parser.matchWord( start, stop );

            // With no more words on the line the loop ends.
            if( tmp == null ){
                break;
            }

            if(start.getPosition() >= 30){
                parser.rewind();
                break;
            }

            parser.clear();

            // Cases match exact start positions, so a buffer must begin precisely at 14 or 22; one
            // at 15 falls to the default error.
            switch(start.getPosition())
            {
                // [8; 9] -- option matching
                case 8: new NodeModuleOption( node, 0, parser.getText(start,stop), start, stop );
                        break;
                // At 9 only a one-character word is an option: "X" from 9 to 10 has length 1 and
                // is accepted, while "XY" from 9 to 11 has length 2 and becomes an error.
                case 9: if(stop.getPosition() - start.getPosition() > 1){
                            NodeError nodeError = new NodeError(node, parser.getText( start,stop ), start, stop );
                            nodeError.add( new GSLError( Translator.translateJobEditor("OPTION_WRONG_POSITION") ) );
                        }else{
                            new NodeModuleOption( node, 0, parser.getText(start,stop), start, stop );
                        }
                        break;
                // [11; 12] -- option matching
                case 11: new NodeModuleOption( node, 1, parser.getText(start,stop), start, stop );
                        break;
                // The same one-character limit applies at 12 for the second option.
                case 12: if(stop.getPosition() - start.getPosition() > 1){
                            NodeError nodeError = new NodeError(node, parser.getText( start,stop ), start, stop );
                            nodeError.add( new GSLError( Translator.translateJobEditor("OPTION_WRONG_POSITION") ) );
                        }else{
                            new NodeModuleOption( node, 1, parser.getText(start,stop), start, stop );
                    }break;
                // [14; 21] -- buffer matching
                case 14: new NodeModuleBuffer( node, 0, parser.getText(start,stop), start, stop );
                        break;
                // [22; 29] -- buffer matching
                case 22: new NodeModuleBuffer( node, 1, parser.getText(start,stop), start, stop );
                        break;
                default:
                    NodeError error = new NodeError( node,
                            parser.getText(start,stop), start, stop );
                    error.add( new GSLError( Translator.translateJobEditor("OPTION_WRONG_POSITION") ) );
            }
        }
    }
}
