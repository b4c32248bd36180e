/*
 * Command-line tool that reads a key=value configuration file named by its first argument, hands
 * the parsed settings to GerarPDF to build a PDF, and can append the new document after the one
 * already at the "caminho" path. When "concatenar" is "sim" and that file exists, it is copied to
 * temp.pdf before generation, the file at "caminho" is copied to temp1.pdf after generation, and
 * both are merged back into "caminho". Every run ends with Runtime.exit: 4 for a missing or
 * unreadable config, 5 for a failed pre-copy, 9 for a failed stream close in copyFile, 0
 * otherwise.
 */
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import lanbemex.GerarPDF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class lanbeMex {
	/**
	 * Set from the "concatenar" parameter and cleared again when there is no earlier file to
	 * append to.
	 */
	private static boolean concatenar = false;
	/**
	 * Parameter name to value, with "(null)" values stored as an empty string.
	 */
	private Hashtable parametros = new Hashtable();
	/**
	 * Accepted "key=value" lines in file order, excluding "(null)" entries; this is what GerarPDF
	 * receives.
	 */
	private Vector linhas = new Vector();

	public static void main(String[] args) throws DocumentException, IOException {
		System.out.println("*** Versao Java " + System.getProperty("java.version") + " ***");
		System.out.println("*** Versao lanbeMex 2.2 - 23/04/2014 ***");
		System.out.println("*** Versao " + Document.getVersion() + " ***");		
		System.out.println("Use: java lanbeMex caminho_do_arquivo_de_configuracao");
		lanbeMex programa = new lanbeMex();
		if (args.length != 0) {
		    File arquivoConfig = new File(args[0]);
		    if (arquivoConfig.canRead()) {
		    	System.out.println("Lendo o arquivo de configuracao do local "+args[0]);
		    	// The instance's own table is passed, so later getParameter calls see the parsed
		    	// values.
		    	programa.readConfig(args[0],programa.parametros);
			    System.out.println("O relatorio pdf sera gerado em "+programa.getParameter("caminho"));
		    }
		    else {
		    	System.out.println("Não encontrei na linha de comando do java lanbeMex o parâmetro com o caminho do arquivo de configuração para a geração do pdf.");
		    	System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 4");
	    		Runtime.getRuntime().exit(4);
		    }
		} else {
	    	System.out.println("Não encontrei na linha de comando do java lanbeMex o parâmetro com o caminho do arquivo de configuração para a geração do pdf.");
	    	System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 4");
    		Runtime.getRuntime().exit(4);
		}
	// Calling equalsIgnoreCase on the literal keeps an absent parameter (null) from throwing;
	// "SIM" also enables concatenation.
	if ("sim".equalsIgnoreCase(programa.getParameter("concatenar"))) concatenar = true;	
	boolean success=false;
		
	// Leftover temporaries from an earlier run are removed; delete returns false when a file is
	// missing, so nothing is printed then.
	success = (new java.io.File(programa.getParameter("temporario")+"/temp.pdf")).delete();
	if (success) System.out.println("*** O Arquivo " +programa.getParameter("temporario")+"/temp.pdf apagado com sucesso.");	    		 
    success = (new java.io.File(programa.getParameter("temporario")+"/temp1.pdf")).delete();
	if (success) System.out.println("*** O Arquivo " +programa.getParameter("temporario")+"/temp1.pdf apagado com sucesso.");

	if (concatenar) {
		File arquivo = new File(programa.getParameter("caminho"));
		if (arquivo.isFile()) {
		    // The previous output must be saved before GerarPDF runs, because the merge below
		    // needs its old content.
		    if (!programa.copyFile(programa.getParameter("caminho"),programa.getParameter("temporario")+"/temp.pdf")){
		    	System.out.println("Erro na cópia do arquivo "+programa.getParameter("caminho")+" para o arquivo temporario "+programa.getParameter("temporario")+"/temp.pdf");
		    	System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 5");
		    	Runtime.getRuntime().exit(5);
		    }
		}
		else {
			// With no existing file there is nothing to append, so the run just generates the new
			// PDF.
			concatenar = false;
		}
	}
	   
	GerarPDF pdf = new GerarPDF(programa.parametros,programa.linhas);
	pdf.processaPDF(programa.linhas);
	pdf.finalizaPDF();

	String[] argumentos = { "", "", "" };
	argumentos[0] = programa.getParameter("caminho");
	argumentos[1] = programa.getParameter("temporario")+"/temp.pdf";
	argumentos[2] = programa.getParameter("temporario")+"/temp1.pdf";
	
	//Junta o documento anterior (temp.pdf) com o recem gerado (temp1.pdf) no arquivo de destino
	if (concatenar) {
		File arquivo = new File(argumentos[0]);
		double tamanhoArquivo = arquivo.length();
    	// An empty or non-regular file at "caminho" skips the merge and leaves the generated file
    	// as is.
    	if ((tamanhoArquivo > 0) && (arquivo.isFile())) {
    		 System.out.println("*** Concatenação no arquivo " +programa.getParameter("caminho")+" efetuada");
    		 // This copy has to come before the FileOutputStream below, which truncates "caminho"
    		 // and would otherwise destroy the new document.
    		 success = programa.copyFile(argumentos[0],argumentos[2]);
		     PdfReader reader1 = new PdfReader(argumentos[1]);
      	     PdfReader reader2 = new PdfReader(argumentos[2]);
      	     PdfCopyFields copy = new PdfCopyFields(new FileOutputStream(argumentos[0]));
      	     // Old pages go first (temp.pdf), then the newly generated ones (temp1.pdf).
      	     copy.addDocument(reader1);
      	     copy.addDocument(reader2);
      	     copy.close();
    		 // Temporaries are deleted only when the copy succeeded; the messages print whatever
    		 // the delete results are.
    		 if (success) {
    			 success = (new java.io.File(programa.getParameter("temporario")+"/temp1.pdf")).delete();
    			 success = (new java.io.File(programa.getParameter("temporario")+"/temp.pdf")).delete();
    			 System.out.println("*** O Arquivo " +argumentos[1]+" apagado com sucesso.");
    			 System.out.println("*** O Arquivo " +argumentos[2]+" apagado com sucesso.");
    		 }
      	}
	}
	System.out.println("Documento gerado com sucesso para o sistema operacional foi retorno o valor 0");
	Runtime.getRuntime().exit(0);
	}

	//Metodo que retorna o valor de um parametro=valor definido no arquivo de configuração
	private String getParameter(String chave) {
		// Returns null for an absent key, which string concatenation turns into paths such as
		// "null/temp.pdf".
		return (String)parametros.get(chave);
	}
	
	//Le as linhas chave=valor do arquivo de configuracao, ignorando comentarios
	private void readConfig(String caminhoArquivo, Hashtable parametros) {                    
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(caminhoArquivo)));
			for(String linha; (linha=br.readLine())!=null;) {
				linha = linha.trim();
				if (linha.length()>0) {
					int e = linha.indexOf("=");
					// The split uses the first '=', which must be neither the first nor the last
					// character, so "caminho=/tmp/a.pdf" gives e=7 while "x=" and "=y" are
					// dropped; lines starting with '#' or "//" are comments.
					if (e>0 && e<(linha.length()-1) && linha.charAt(0)!='#' && !linha.startsWith("//")) {
						// "(null)" is how an empty value is written, since a line ending in '=' is
						// rejected above.
						if (linha.substring(e+1).trim().equals("(null)")) {
							parametros.put(linha.substring(0,e).trim(),"");
						} else {
							parametros.put(linha.substring(0,e).trim(),linha.substring(e+1).trim());
							linhas.addElement(linha.substring(0,e).trim()+"="+linha.substring(e+1).trim());
						}
					}
				}
			}
			br.close();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}                            
	}
	
	public Hashtable getDefaults() {                                                   
		return parametros;                                                          
	}


	public void setDefaults(Hashtable defaults) {                                      
		// Replaces the whole table; linhas is left unchanged.
		parametros = defaults;                                                      
	}
	
	public boolean renameFile(String inFile, String outFile) {
	     File inf = new File(inFile);
	     File outf = new File(outFile);
	     // The result is just that of File.renameTo.
	     boolean success = inf.renameTo(outf);
	     if (!success) {
	     	return false;
	     }
	     return true;
	}
	
	public boolean copyFile(String inFile, String outFile) {
	    InputStream in = null;
	    OutputStream out = null;
	    boolean success = true;
	    try {
	      in = new FileInputStream(inFile);
	      out = new FileOutputStream(outFile);
	      // The whole file is read into one buffer sized by available(); an OutOfMemoryError is
	      // caught below and turned into false.
	      byte[] buffer = new byte[in.available()];
	      in.read(buffer);
	      out.write(buffer);
	    }
	    catch (IOException ex) {
	    	System.out.println(ex.getMessage());
	    	success = false;
	    }
	    catch (OutOfMemoryError erro) {
	    	System.out.println(erro.getMessage());
	    	success = false;
	    }
	    finally {
	      // A failure while closing ends the program with code 9 instead of returning.
	      try {
		     if (in != null) in.close();
		     if (out != null) out.close();
	      }
	      catch (IOException ioe) {
	    	 System.out.println(ioe.getMessage());
	    	 System.out.println("Problema na tentativa de copiar o arquivo de documento para um local temporario! ");
	    	 System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 9");
	    	 Runtime.getRuntime().exit(9);
	      }
	    }
	    return success;
	}
}
