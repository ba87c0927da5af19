package ru.dorroria.xjob.visualizers.text.buffer;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeComment;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeLoopBegin;

/**
 * Контейнер для хранения информации о строках, которые надо удалить, и которые
 * требуют перепарсинга
 */
public class BufferModsContainer {

    /**
     * Ссылка на текстовый буфер, для которого храним информацию
     */
    Buffer buffer;
    /**
     * Признак, что вносимые изменения необходимо залочить
     */
    private boolean lock = false;
    /**
     * These keep the bound lines as Line objects. When those lines are renumbered, the getters
     * still report the current index, not the number recorded here. Line numbers are 1-based and
     * the int bounds are 0-based. The int bounds start at MAX_VALUE/MIN_VALUE, so an empty
     * container reports no reparse.
     */
    private Line startLine;
    private Line stopLine;
    /**
     * Список корневых нод на удаление
     */
    private final List<Node> nodes_for_remove = new ArrayList<>();
    /**
     * Номер строки (значение минимальное), с которой начинается зона
     * перепарсинга
     */
    private int startLineForReParse = Integer.MAX_VALUE;
    /**
     * Номер строки (значение максимальное), начиная с которой заканчивается
     * зона перепарсинга
     */
    private int stopLineForReParse = Integer.MIN_VALUE;

    /**
     * The copy constructor never copies lock, so it is set after copying.
     */
    public BufferModsContainer(BufferModsContainer mods, boolean lock) {
        this(mods);
        this.lock = lock;
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Защищенный конструктор контейнера.
     *
     * @param buffer Ссылка на буфер с текстом
     * @param line Строка для добавления в контейнер
     */
    protected BufferModsContainer(Buffer buffer, Line line) {
        // The buffer must be assigned first, because addChangedLine reads lines from it.
        this.buffer = buffer;
        addChangedLine(line);
    }

    /**
     * Пустой конструктор контейнера.
     *
     * @param buffer Ссылка на буфер с текстом
     */
    public BufferModsContainer(Buffer buffer) {
        /* ссылка на текстовый буфер */
        this.buffer = buffer;
    }

    /**
     * Копирующий конструктор контейнера.
     * Добавляет информацию из другого контейнера.
     *
     * @param mods Контейнер-источник, информация из которого будет добавлена в
     * данный
     */
    public BufferModsContainer(BufferModsContainer mods) {
        // The buffer is assigned before addAll, because addAll calls buffer.getLine.
        this.buffer = mods.buffer;
        addAll(mods);
    }

    /**
     * Добавить удаленную строку в список модификаций.
     *
     * @param line Строка, которая удалена из буфера
     * @param default_line Строка, номер которой кидываем по умолчанию
     */
    protected void addRemovedLine(Line line, int default_line) {
        // Only this path calls markForDelete on the root. The other add methods only queue it.
        if (line == null) {
            /* если строка не определена - выходим */
            return;
        }
        /* кидаем по умолчанию */
        int startLine = default_line;
        /* определяем корневую ноду */
        Node root = line.getRoot();
        // Without a root only the start bound moves. A container holding nothing else keeps stop
        // at MIN_VALUE and reports no reparse.
        if (root != null) {
            /* если определена - добавляем корневую ноду в список на удаление */
            if (!nodes_for_remove.contains(root)) {
                root.markForDelete();
                nodes_for_remove.add(root);
            }
            /* определяем номер первой строки удаляемой корневой ноды */
            startLine = root.getStartLine();
            /* определяем номер последней строки удаляемой корневой ноды */
            int stopLine = root.getStopLine();
            /* находим новую строку, по которую переанализировать */
            stopLineForReParse = Math.max(stopLine - 1, stopLineForReParse);
            // The stop bound is one below the root's recorded stop line. For example, a root
            // ending at 14 gives 13.
            this.stopLine = buffer.getLine(stopLineForReParse);
        }
        /* обновляем начальную границу перепарсинга */
        startLineForReParse = Math.min(startLine, startLineForReParse);
        this.startLine = buffer.getLine(startLineForReParse);
    }

    /**
     * Добавить удаленную строку в список модификаций.
     *
     * @param line Строка, которая удалена из буфера
     */
    protected void addRemovedLine(Line line) {
        addRemovedLine(line, line.getNumber() - 1);
    }

    /**
     * Добавить измененную строку в список модификаций.
     *
     * @param line Строка, которая вставлена в буфер
     * @param default_line Строка, номер которой кидываем по умолчанию
     */
    protected void addChangedLine(Line line, int default_line) {
        if (line == null) {
            /* если строка не определена - выходим */
            return;
        }
        /* кидаем по умолчанию */
        int startLine = default_line;
        /* по умолчанию, последняя строка аналогична первой */
        int stopLine = startLine;
        /* определяем корневую ноду */
        Node root = line.getRoot();
        if (root != null) {
            /* если определена - добавляем корневую ноду в список на удаление */
            if (!nodes_for_remove.contains(root)) {
                nodes_for_remove.add(root);
            }
            // The min/max keep the changed line inside the range even if the root's recorded span
            // lies elsewhere.
            startLine = Math.min(root.getStartLine(), startLine);
            stopLine = Math.max(root.getStopLine(), stopLine);
            if (root instanceof NodeError) {
                // The walk-back is skipped only when the line starts with exactly one "*". A line
                // starting with "**" still walks back.
                if (!line.startsWith("*") || line.startsWith("**")) {
                    /* требуется вернуться назад к началу блока ошибочной ноды и перепарсить оттуда */
                    root = null;
                    int ind = startLine;
                    // The walk stops at index 0 or at a NodeLoopBegin, which is not queued. A
                    // NodeComment is queued and widens the range, but the search continues past
                    // it.
                    while (root == null && ind > 0) {
                        root = buffer.getLine(--ind).getRoot();
                        if (root != null) {
                            if (root instanceof NodeLoopBegin) {
                                /* дошли до начала цикла - дальше назад не идём */
                                break;
                            }
                            if (!nodes_for_remove.contains(root)) {
                                // Inserting at the front keeps earlier roots ahead of later ones
                                // in the removal list.
                                nodes_for_remove.add(0, root);
                            }
                            /* определяем самую раннюю строку, с которой следует начать переанализировать */
                            startLine = Math.min(root.getStartLine(), startLine);
                            stopLine = Math.max(root.getStopLine(), stopLine);
                            /* комментарий пропускаем и ищем дальше */
                            if (root instanceof NodeComment) {
                                root = null;
                            }
                        }
                    }
                }
            }
        } else {
            /* ищем ближайшую предыдущую строку с корневой нодой */
            int ind = startLine;
            // Only the nearest preceding root is taken. If there is none, the range stays at the
            // default line alone.
            while (root == null && ind > 0) {
                root = buffer.getLine(--ind).getRoot();
            }
            if (root != null) {
                if (!nodes_for_remove.contains(root)) {
                    nodes_for_remove.add(0, root);
                }
                startLine = Math.min(root.getStartLine(), startLine);
                stopLine = Math.max(root.getStopLine(), stopLine);
            }
        }
        /* обновляем границы перепарсинга */
        startLineForReParse = Math.min(startLine, startLineForReParse);
        stopLineForReParse = Math.max(stopLine, stopLineForReParse);
        this.startLine = buffer.getLine(startLineForReParse);
        this.stopLine = buffer.getLine(stopLineForReParse);
    }

    /**
     * Добавить измененную строку в список модификаций.
     *
     * @param line Строка, которая вставлена в буфер
     */
    protected void addChangedLine(Line line) {
        addChangedLine(line, line.getNumber() - 1);
    }

    /**
     * Добавить вставленную строку в список модификаций
     *
     * @param line Строка, которая вставлена в буфер
     * @param default_line Строка, номер которой кидываем по умолчанию
     */
    protected void addAddedLine(Line line, int default_line) {
        if (line == null) {
            /* если строка не определена - выходим */
            return;
        }
        /* кидаем по умолчанию */
        int startLine = default_line;
        /* по умолчанию, последняя строка аналогична первой */
        int stopLine = startLine;
        /* определяем корневую ноду */
        Node root = line.getRoot();
        if (root != null) {
            /* если определена - добавляем корневую ноду в список на удаление */
            if (!nodes_for_remove.contains(root)) {
                nodes_for_remove.add(root);
            }
            /* определяем номер первой строки корневой ноды */
            startLine = root.getStartLine();
            /* определяем номер последней строки корневой ноды */
            stopLine = root.getStopLine();
        }
        /* обновляем границы перепарсинга - если начальная строка выше, чем была определена ранее */
        if (startLine < startLineForReParse) {
            startLineForReParse = startLine;
            this.startLine = buffer.getLine(startLineForReParse);
        }
        /* обновляем границы перепарсинга - если конечная строка ниже, чем была определена ранее */
        if (stopLine > stopLineForReParse) {
            stopLineForReParse = stopLine;
            this.stopLine = buffer.getLine(stopLineForReParse);
        }
    }

    /**
     * Добавить вставленную строку в список модификаций
     *
     * @param line Строка, которая вставлена в буфер
     */
    protected void addAddedLine(Line line) {
        addChangedLine(line, line.getNumber() - 1);
    }

    /**
     * Добавить в этот список под-список изменений
     *
     * @param mods Лист с изменениями, который добавляется в текущий лист
     */
    public void addAll(BufferModsContainer mods) {
        // Merging keeps the source order and skips nodes already present.
        for (Node node : mods.nodes_for_remove) {
            if (!nodes_for_remove.contains(node)) {
                nodes_for_remove.add(node);
            }
        }
        int startLine = mods.startLineForReParse;
        int stopLine = mods.stopLineForReParse;
        if (startLine < startLineForReParse) {
            startLineForReParse = startLine;
            this.startLine = buffer.getLine(startLineForReParse);
        }
        if (stopLine > stopLineForReParse) {
            stopLineForReParse = stopLine;
            this.stopLine = buffer.getLine(stopLineForReParse);
        }
    }

    /**
     * Получить список корневых нод на удаление
     *
     * @return Список корневых нод на удаление
     */
    public List<Node> getNodesForRemove() {
        return nodes_for_remove;
    }

    /**
     * Проверить, требуется ли (после всех изменений) произвести перепарсинг
     *
     * @return true - если требуется, false - не требуется.
     */
    public boolean isReParsingRequired() {
        // An empty or cleared container gives MAX_VALUE <= MIN_VALUE, which is false.
        return startLineForReParse <= stopLineForReParse;
    }

    /**
     * Получить номер строки, начиная с которой требуется производить
     * перепарсинг.
     *
     * @return Номер строки для начального перепарсинга
     */
    public int getFirstLineForReParse() {
        // The held Line is preferred so that shifts made after recording are reflected. Its
        // 1-based number is converted back to an index.
        if (startLine == null) {
            return startLineForReParse;
        }
        return startLine.getNumber() - 1;
    }

    /**
     * Получить номер строки, начиная с которой требуется завершать
     * перепарсинга. (фактически, по которую производить перепарсинг)
     *
     * @return Номер строки для конечного перепарсинга
     */
    public int getLastLineForReParse() {
        if (stopLine == null) {
            return stopLineForReParse;
        }
        return stopLine.getNumber() - 1;
    }

    /**
     * Очистить информацию об удаленных строках и занулить номера строк для
     * перепарсинга.
     */
    public void clearAll() {
        /* очищаем список строк, которые надо удалить */
        nodes_for_remove.clear();
        // Resetting to the sentinels makes isReParsingRequired false until something is added
        // again.
        startLineForReParse = Integer.MAX_VALUE;
        stopLineForReParse = Integer.MIN_VALUE;
        startLine = null;
        stopLine = null;
    }

    /**
     * Проверка на пересечение изменений. Вернет true, если произошло
     * пересечение и перепарсинг по новому mods потребоваться не будет.
     *
     * @param mods Новый контейнер, информация из которого будет добавлена в
     * этот
     *
     * @return true - изменения произошли и изменения можно не вносить. Иначе -
     * false.
     */
    public boolean isIntersects(BufferModsContainer mods) {
        // Nodes are compared by identity here, while the add methods use contains. The result is
        // true only when a node is shared and the range of mods lies fully inside this range. For
        // example, this 5..20 with mods 7..9 gives true.
        boolean nodes_eq = false;
        for (Node mnode : mods.nodes_for_remove) {
            for (Node node : nodes_for_remove) {
                if (mnode == node) {
                    nodes_eq = true;
                }
            }
        }
        return nodes_eq
                && mods.startLineForReParse >= startLineForReParse
                && mods.stopLineForReParse <= stopLineForReParse;
    }
}
