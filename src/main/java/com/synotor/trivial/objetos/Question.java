/*
 * Holds one quiz question with its correct answer and three wrong ones, and gives the answers to
 * callers in random order. getAnswers builds and caches the shuffled list on its first call.
 * getCorrectAnswerIndex, hideAnswer and the visibility flags all work on that cached list, so
 * getAnswers must run first. Hiding an answer removes a wrong answer from the list and clears its
 * flag, which shifts the positions of the answers after it.
 */
package com.synotor.trivial.objetos;

import java.util.ArrayList;
import java.util.Random;

public class Question {
    public int ID;
    public int MPID;
    public String Question;
    public String AnswerCorrect;
    public String AnswerWrong1;
    public String AnswerWrong2;
    public String AnswerWrong3;
    public String Image;



    /**
     * Position of the correct answer in the shuffled list, or -1 before the list is built.
     */
    private int correctAnswerIndex;
    public boolean isWrongAnswer1Visible;
    public boolean isWrongAnswer2Visible;
    public boolean isWrongAnswer3Visible;
    private ArrayList<String> answers;

    public Question()
    {
        this.ID = -1;
        this.MPID = -1;
        this.Question = "";
        this.correctAnswerIndex = -1;

        this.answers = null;

        this.isWrongAnswer1Visible = true;
        this.isWrongAnswer2Visible = true;
        this.isWrongAnswer3Visible = true;
    }

    /**
     * The list is built only once; later calls return the same list, including any removals made
     * by hideAnswer.
     */
    public ArrayList<String> getAnswers()
    {
        if(this.answers == null)
        {
            this.answers = new ArrayList<String>();


            ArrayList<String> array = new ArrayList<String>();
            array.add(this.AnswerCorrect);
            array.add(this.AnswerWrong1);
            array.add(this.AnswerWrong2);
            array.add(this.AnswerWrong3);

            int i=0;
            Random randGen = new Random();
            randGen.setSeed(System.currentTimeMillis());
            // Each round draws one remaining candidate at random and appends it. For example,
            // picks 2, 0, 1, 0 from lists of size 4, 3, 2, 1 give Wrong2, Correct, Wrong3, Wrong1,
            // with correctAnswerIndex 1.
            while (array.size() > 0) {
                int rand = randGen.nextInt(array.size());

                if(array.get(rand).equals(this.AnswerCorrect))
                {
                    this.correctAnswerIndex = i;
                }

                this.answers.add(array.get(rand));
                array.remove(rand);
                i++;
            }
        }

        return answers;

    }

    /**
     * Rescans the cached list instead of trusting the stored index, because removals by hideAnswer
     * shift positions. If no entry matches, the previous value is returned.
     */
    public int getCorrectAnswerIndex()
    {

        for(int i=0 ; i < this.answers.size() ; i++)
        {
            if(this.answers.get(i).equals(this.AnswerCorrect))
            {
                this.correctAnswerIndex = i;
                break;
            }

        }

        return this.correctAnswerIndex;
    }

    public boolean isCorrectAnswer(String answer)
    {
        return (answer.equals(this.AnswerCorrect));
    }

    /**
     * Finds the first entry whose text equals the given answer and hides it by position.
     */
    public void hideAnswer(String answer)
    {
        for(int i=0 ; i < this.answers.size() ; i++)
        {
            if(this.answers.get(i).equals(answer))
            {
                hideAnswer(i);
                break;
            }
        }
    }

    /**
     * Only wrong answers are removed. An index out of range, or an entry matching none of the
     * wrong answers, leaves the list and the flags unchanged.
     */
    private void hideAnswer(int index)
    {

        if(this.answers.size() > index)
        {
            if(this.answers.get(index).equals(this.AnswerWrong1))
            {
                this.isWrongAnswer1Visible = false;
                this.answers.remove(index);
            }
            else if(this.answers.get(index).equals(this.AnswerWrong2))
            {
                this.isWrongAnswer2Visible = false;
                this.answers.remove(index);
            }
            else if(this.answers.get(index).equals(this.AnswerWrong3))
            {
                this.isWrongAnswer3Visible = false;
                this.answers.remove(index);
            }
        }
    }
}
