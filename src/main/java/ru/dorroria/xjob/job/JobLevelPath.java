package ru.dorroria.xjob.job;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Path и level документа
 */
public class JobLevelPath
{

    /**
     * Путь на файл
     */
    private String  jobPath;

    /**
     * Уровень
     */
    private String level;

    /**
     * Конструктор
     *
     * @param jobPath  path
     * @param level    level
     */
    public JobLevelPath(String jobPath, String level)
    {
        this.jobPath = jobPath;
        this.level = level;
    }

    /**
     * Геттер
     *
     * @return  значение поля jobPath
     */
    public String getJobPath()
    {
        return jobPath;
    }

    /**
     * Установка path
     *
     * @param jobPath  value
     */
    public void setJobPath(String jobPath)
    {
        this.jobPath = jobPath;
    }

    /**
     * Геттер
     *
     * @return  значение поля level
     */
    public String getLevel()
    {
        return level;
    }

    /**
     * Установка level
     *
     * @param level  value
     */
    public void setLevel(String level)
    {
        this.level = level;
    }

    /**
     * hashCode()
     *
     * @return  hashCode, не обязательно уникальный
     */
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        hcb.append(jobPath).append(level);
        return hcb.toHashCode();
    }

    /**
     * equals()
     */
    public boolean equals(Object obj)
    {

        if (!(obj instanceof JobLevelPath)) return false;
        if (obj == this) return true;

        JobLevelPath rhs = (JobLevelPath)obj;

        EqualsBuilder eb = new EqualsBuilder();
        eb.append(jobPath, rhs.jobPath);
        eb.append(level, rhs.level);
        return eb.isEquals();
    }
}
